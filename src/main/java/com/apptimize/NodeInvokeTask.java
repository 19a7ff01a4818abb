/*
 * A task that calls invoke on the stored TreeNode when run, and keeps its TreeOwnerA alongside.
 */
package com.apptimize;

class NodeInvokeTask extends BaseTask
{
    final TreeNode node;

    final TreeOwnerA owner;

    NodeInvokeTask(TreeOwnerA owner, TreeNode node)
    {
        this.owner = owner;

        this.node = node;
    }

    @Override
    public void run()
    {
        node.invoke();
    }
}
