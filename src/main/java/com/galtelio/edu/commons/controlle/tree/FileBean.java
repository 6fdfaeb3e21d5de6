/*
 * Holds one tree node's data: its int id, the parent's int id, a display name and an optional
 * extra object. Each field carries its own tree annotation (TreeNodeId, TreeNodePid,
 * TreeNodeLabel, TreeNodeItem) to mark which role it plays.
 */
package com.galtelio.edu.commons.controlle.tree;

/**
 * 树结构中的node
 * 需要实现 _id（节点的id）,name(节点的名字),pId(父节点的id),url等属性。<br />
 * 可以像该类一样，提供一个多参的构造器，如果不想提供友好的方法给别人创建该对象，置private即可；<br />
 * 也可以提供一系列的set方法，方便后期的数据类型转换 <br />
 */
public class FileBean {
    /**
     * 节点的ID
     */
    @TreeNodeId
    private int _id;
    /**
     * 节点的父ID
     */
    @TreeNodePid
    private int parentId;
    /**
     * 节点显示的名字 lablel
     */
    @TreeNodeLabel
    private String name;
    /**
     * 该项目中的其他属性，比如url，size...
     */
    @TreeNodeItem
    private Object item;


    /**
     * Leaves item null; use the four-argument form to attach extra data such as a url or size.
     */
    public FileBean(int _id, int parendId, String name) {
        this._id = _id;
        this.parentId = parendId;
        this.name = name;

    }

    public FileBean(int _id, int parendId, String name, Object t) {
        this._id = _id;
        this.parentId = parendId;
        this.name = name;
        this.item = t;
    }
}
