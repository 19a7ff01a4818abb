package com.apptimize;

class TreeOwnerA {
}
