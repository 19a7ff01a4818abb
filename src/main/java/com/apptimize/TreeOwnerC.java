package com.apptimize;

class TreeOwnerC {
}
