/*
 * Names of the database tables, their columns and the setting keys, shared by DbHelper's create
 * and drop statements. Each entry class takes _ID from BaseColumns as its primary key, and the
 * tables point at each other through id columns: a group names its first title, a title its parent
 * group and first memo, and a memo its parent title.
 */
package com.dranoro.alpha.memoing.database;

import android.provider.BaseColumns;

public class DbSchema {

    /**
     *  Inner class that defines the table group_list.
     */
    public static abstract class GroupEntry implements BaseColumns {
        public static final String TABLE = "_group_list";
        public static final String COLUMN_NAME = "_name";
        public static final String COLUMN_EXPANDED = "_expanded";
        public static final String COLUMN_NEXT = "_next";
        public static final String COLUMN_FK_FIRST_TITLE_ID = "_first_title_id";
    }

    /**
     * Inner class that defines the table title_list.
     */
    public static abstract class TitleEntry implements BaseColumns {
        public static final String TABLE = "_title_list";
        /**
         * Same _name and _next names as in the group table; they don't clash since each lives in
         * its own table.
         */
        public static final String COLUMN_NAME = "_name";
        public static final String COLUMN_OPENED = "_opened";
        public static final String COLUMN_NEXT = "_next";
        public static final String COLUMN_FK_PARENT_GROUP_ID = "_parent_group_id";
        public static final String COLUMN_FK_FIRST_MEMO_ID = "_first_memo_id";
    }

    /**
     * Inner class that defines the table memo_list.
     */
    public static abstract class MemoEntry implements BaseColumns {
        public static final String TABLE = "_memo_list";
        public static final String COLUMN_CONTENT = "_content";
        public static final String COLUMN_TIME = "_time";
        public static final String COLUMN_DONE = "_done";
        public static final String COLUMN_NEXT = "_next";
        public static final String COLUMN_FK_PARENT_TITLE_ID = "_parent_title_id";
    }

    /**
     * Settings are stored as rows, each with a _key text and room for either a long or a text
     * value.
     */
    public static abstract class SettingEntry implements BaseColumns {
        public static final String TABLE = "_setting";
        public static final String COLUMN_KEY = "_key";
        public static final String COLUMN_LONG_VALUE = "_value_long";
        public static final String COLUMN_TEXT_VALUE = "_value_text";
    }

    public static abstract class SettingKey {
        public static final String KEY_FIRST_GROUP_ID = "_first_group_id";
        public static final String KEY_SELECTED_TITLE_ID = "_selected_title_id";
    }
}
