/*
 * Title record holding a name, an open flag, the id of a next title, its parent group's id and a
 * badge count, matching most columns of the title table.
 */
package com.dranoro.alpha.memoing.data;

public class Title {
    private int mId;
    private String mName;
    private boolean mOpen;
    private int mNextId;
    private int mParentGroupId;
    private long mBadgeCount;

    /**
     * Only the name, next id and badge count can be changed afterwards; the id, open flag and
     * parent group id stay as constructed.
     */
    public Title(int id, String name, boolean open, int nextId, int parentGroupId, long badgeCount) {
        mId = id;
        mName = name;
        mOpen = open;
        mNextId = nextId;
        mParentGroupId = parentGroupId;
        mBadgeCount = badgeCount;
    }

    public void setNextId(int next) {
        mNextId = next;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean isOpen() {
        return mOpen;
    }

    public int getNextTitleId() {
        return mNextId;
    }

    public int getParentGroupId() {
        return mParentGroupId;
    }

    public long getBadgeCount() { return mBadgeCount; }

    public void setBadgeCount(long newCount) { mBadgeCount = newCount; }

}
