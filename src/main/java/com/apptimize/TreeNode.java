package com.apptimize;

interface TreeNode {
    void dispatch();

    void invoke();
}
