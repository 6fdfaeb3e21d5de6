/*
 * Holds one tree node: its parent id, the carried item, an expanded flag and the parent and child
 * links that TreeHelper fills in. The level is found by walking up the parent links. Collapsing a
 * node collapses its whole subtree, while expanding changes only that node.
 */
package com.galtelio.edu.commons.controlle.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * 树的一个节点，由一个带 @TreeNodeId/@TreeNodePid/@TreeNodeItem 字段的数据对象生成（见 TreeHelper）
 */
public class Node {

    /**
     * Package-private so TreeHelper can match it against the other nodes' ids; the node's own id
     * is not kept here.
     */
    int pId;
    private Object item;
    private boolean expand;
    Node parent;
    List<Node> children = new ArrayList<Node>();

    Node(int pId, Object item) {
        this.pId = pId;
        this.item = item;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * 根节点为 0，子节点为父节点加 1
     */
    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    public Object getItem() {
        return item;
    }

    public boolean isExpand() {
        return expand;
    }

    /**
     * 折叠时子孙节点一并折叠
     */
    public void setExpand(boolean expand) {
        this.expand = expand;
        if (!expand) {
            for (Node child : children) {
                child.setExpand(false);
            }
        }
    }

    public Node getParent() {
        return parent;
    }
}
