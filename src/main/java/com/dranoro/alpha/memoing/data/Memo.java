/*
 * Memo record with content, a creation time in milliseconds, a done flag, a next id and a parent
 * title id, matching the memo table's columns, where the done flag is stored as an INTEGER.
 */
package com.dranoro.alpha.memoing.data;

public class Memo {
    private int mId;
    private String mContent;
    private long mCreatedTimeInMillis;
    private boolean mDone;
    private int mNext;
    private long mParentTitleId;

    /**
     * Id, content, done flag, next id and parent title id can change after construction; the
     * creation time has no setter and stays as given.
     */
    public Memo(int id, String content, long createdTimeInMillis, boolean done, int next, long parentTitleId) {
        mId = id;
        mContent = content;
        mCreatedTimeInMillis = createdTimeInMillis;
        mDone = done;
        mNext = next;
        mParentTitleId = parentTitleId;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getContent() {
        return mContent;
    }

    public long getCreatedTimeInMillis() {
        return mCreatedTimeInMillis;
    }

    public boolean getDone() {
        return mDone;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public void setDone(boolean done) {
        mDone = done;
    }

    public int getNext() {
        return mNext;
    }

    public void setNext(int nextId) {
        mNext = nextId;
    }

    public long getParentTitleId() {
        return mParentTitleId;
    }

    public void setParentTitleId(int parentTitleId) {
        mParentTitleId = parentTitleId;
    }
}
