/*
 * Plain holder for one group row: an id, a name, an expanded flag, the ids of a next group and a
 * first child title, and an in-memory list of Title objects. The fields mirror the group table's
 * columns, while the child list and the two dirty flags exist only in memory. Nothing in this
 * class ties the list to the first-title id.
 */
package com.dranoro.alpha.memoing.data;

import java.util.ArrayList;
import java.util.List;

public class Group {
    private int mId;
    private String mName;
    private boolean mExpand;
    private int mNextId;
    private int mFirstChildTitleId;
    private List<Title> mChildTitleList;
    private boolean mExpandDirty;
    private boolean mCollapseDirty;

    /**
     * Shorter form for a group with no titles yet: first child title id 0 and a fresh empty list.
     */
    public Group(int id, String name, boolean expand, int nextGroupId) {
        this(id, name, expand, nextGroupId, 0, new ArrayList<Title>());
    }

    public Group(int id, String name, boolean expand, int nextGroupId, int firstChildTitleId, List<Title> childTitleList) {
        mId = id;
        mName = name;
        mExpand = expand;
        mNextId = nextGroupId;
        mFirstChildTitleId = firstChildTitleId;
        // The list is kept by reference, so later changes made through the caller's list show up
        // here too.
        mChildTitleList = childTitleList;
        mExpandDirty = false;
        mCollapseDirty = false;
    }

    public boolean isExpandDirty() {
        return mExpandDirty;
    }

    public void setExpandDirty(boolean flag) {
        mExpandDirty = flag;
    }

    public boolean isCollapseDirty() {
        return mCollapseDirty;
    }

    public void setCollapseDirty(boolean flag) {
        mCollapseDirty = flag;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setExpand(boolean flag) {
        mExpand = flag;
    }

    public void setNextId(int id) {
        mNextId = id;
    }

    public void setChildTitleList(List<Title> titleList) {
        mChildTitleList = titleList;
    }

    public void setFirstChildTitleId(int id) {
        mFirstChildTitleId = id;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean isExpand() {
        return mExpand;
    }

    public int getNextGroupId() {
        return mNextId;
    }

    public int getFirstChildTitleId() {
        return mFirstChildTitleId;
    }

    public List<Title> getChildTitleList() {
        return mChildTitleList;
    }
}
