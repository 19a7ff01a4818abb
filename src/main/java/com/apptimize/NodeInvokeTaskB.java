/*
 * A task that calls invoke on the stored TreeNode when run, and keeps its TreeOwnerB alongside.
 */
package com.apptimize;

class NodeInvokeTaskB extends BaseTask
{
    final TreeNode node;

    final TreeOwnerB owner;

    NodeInvokeTaskB(TreeOwnerB owner, TreeNode node)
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
