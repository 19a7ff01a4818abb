package com.apptimize;

interface UpdateListener {
    void onUpdate();
}
