package com.apptimize;

class NamedThread extends Thread {
    NamedThread(Runnable task, String name) {
        super(task, name);
    }
}
