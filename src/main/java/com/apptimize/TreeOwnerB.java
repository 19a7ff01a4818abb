package com.apptimize;

class TreeOwnerB {
}
