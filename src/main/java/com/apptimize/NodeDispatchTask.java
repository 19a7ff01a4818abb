/*
 * A task that calls dispatch on the stored TreeNode when run, and keeps its TreeOwnerC alongside.
 */
package com.apptimize;

class NodeDispatchTask extends BaseTask
{
    final TreeNode node;

    final TreeOwnerC owner;

    NodeDispatchTask(TreeOwnerC owner, TreeNode node)
    {
        this.owner = owner;

        this.node = node;
    }

    @Override
    public void run()
    {
        node.dispatch();
    }
}
