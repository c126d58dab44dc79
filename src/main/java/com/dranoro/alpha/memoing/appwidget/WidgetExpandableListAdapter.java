/*
 * Feeds the configure screen's expandable list of groups and their boards. The constructor loads
 * everything once into the list passed in: groups are read from _group_list as a linked list that
 * starts at the _first_group_id row of _setting and follows _next, and each group's titles are
 * read from _title_list the same way from _first_title_id. Each title carries a badge, the count
 * of its not-done memos. The view methods then read only from memory. Child ids are title ids,
 * which the configure activity saves as the widget's board, and the selected board is checked in
 * the list and its group located for expansion.
 */
package com.dranoro.alpha.memoing.appwidget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dranoro.alpha.memoing.R;
import com.dranoro.alpha.memoing.data.Group;
import com.dranoro.alpha.memoing.data.Title;
import com.dranoro.alpha.memoing.database.DbHelper;

import java.util.ArrayList;

public class WidgetExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * The caller's list is filled in place, so the caller sees the loaded groups too.
     */
    private ArrayList<Group> mContent;
    /**
     * Compared with every title id to choose which row is checked and which group is expanded.
     */
    private long mSelectedBoardId;
    private LayoutInflater mInflater;
    private SQLiteDatabase mReadableDb;

    public WidgetExpandableListAdapter(Context c,ArrayList<Group> groupList, long selectedBoardId) {
        mContent = groupList;
        mSelectedBoardId = selectedBoardId;
        mInflater = LayoutInflater.from(c);
        mReadableDb = DbHelper.getInstance(c).getReadableDbInstance();
        try {
            loadGroupAndBoard();
        }catch (NullPointerException e){
            mReadableDb = DbHelper.getInstance(c).getReadableDbInstance();
        }
    }

    private void loadGroupAndBoard()throws NullPointerException {
        int nextGroupId;
        Cursor settingCursor = mReadableDb.query(
                "_setting",new String[]{"_value_long"},"_key=?",new String[]{"_first_group_id"},
                null,null,null
        );
        // When no _first_group_id row exists, one is inserted with value 0 through this handle,
        // and the loop below adds no groups.
        if(settingCursor.moveToNext()){
            nextGroupId = settingCursor.getInt(settingCursor.getColumnIndexOrThrow("_value_long"));
        }else{
            ContentValues cv = new ContentValues();
            cv.put("_key","_first_group_id");
            cv.put("_value_long",0);
            mReadableDb.insert("_setting",null,cv);
            nextGroupId = 0;
        }
        settingCursor.close();

        // Follows the group chain until _next is 0, e.g. setting 2, group 2 with _next 5, group 5
        // with _next 0 gives groups 2 and 5 in that order.
        while(nextGroupId!=0){
            String[] groupProjection = new String[]{
                    "_id","_name","_expanded","_next","_first_title_id"
            };
            Cursor groupCursor = mReadableDb.query(
                    "_group_list",groupProjection,"_id=?",
                    new String[]{String.valueOf(nextGroupId)},
                    null,null,null
            );
            if(groupCursor.moveToNext()){
                int groupId =           groupCursor.getInt(      groupCursor.getColumnIndexOrThrow("_id"));
                String groupName =      groupCursor.getString(   groupCursor.getColumnIndexOrThrow("_name"));
                boolean expand =        groupCursor.getInt(      groupCursor.getColumnIndexOrThrow("_expanded"))==1;
                nextGroupId =           groupCursor.getInt(      groupCursor.getColumnIndexOrThrow("_next"));
                int firstTitleItemId =  groupCursor.getInt(      groupCursor.getColumnIndexOrThrow("_first_title_id"));

                int nextTitleId = firstTitleItemId;

                int titleId;
                String titleName;
                boolean titleOpen;
                long titleBadge;
                ArrayList<Title> titleList = new ArrayList<>();
                while (nextTitleId != 0) {
                    String[] titleProjection = new String[]{
                            "_id", "_name", "_opened", "_next"
                    };
                    String selection = "_id=?";
                    String[] selectionArgs = {String.valueOf(nextTitleId)};
                    Cursor titleCursor = mReadableDb.query(
                            "_title_list", titleProjection, selection, selectionArgs, null, null
                            , null
                    );
                    if (titleCursor.moveToNext()) {
                        titleId =   titleCursor.getInt(     titleCursor.getColumnIndexOrThrow("_id"));
                        titleName = titleCursor.getString(  titleCursor.getColumnIndexOrThrow("_name"));
                        // The open state is set to false instead of being taken from the _opened
                        // column, which is read but not used here.
                        titleOpen = false;
                        nextTitleId = titleCursor.getInt(     titleCursor.getColumnIndexOrThrow("_next"));
                        // Runs one count query per title while the list loads, so the badge is
                        // fixed until a new adapter is built.
                        titleBadge = getBadgeCount(titleId);

                        titleList.add(new Title(
                                titleId,titleName,titleOpen,nextTitleId,groupId,titleBadge
                        ));
                    }
                    titleCursor.close();
                }
                mContent.add(new Group(
                                groupId,groupName,expand,nextGroupId,firstTitleItemId,titleList
                        )
                );
            }
            groupCursor.close();
        }
    }

    private long getBadgeCount(int titleId) throws NullPointerException{
        long badge;
        // Counts the memos whose parent is this title and whose _done is 0; the id is an int, so
        // it is concatenated into the SQL directly.
        String sql = "SELECT COUNT(*) FROM " +
                "_memo_list WHERE _parent_title_id=" + titleId + " AND _done=0;";
        SQLiteStatement statement = mReadableDb.compileStatement(sql);
        badge = statement.simpleQueryForLong();
        statement.close();
        return (badge);
    }


    private String getChildBadgeCount(int groupPos,int childPos){
        Title title = mContent.get(groupPos).getChildTitleList().get(childPos);
        long badgeCount = title.getBadgeCount();
        // Caps the shown count, e.g. 150 gives "99+" and 99 gives "99".
        if(badgeCount>99) return ("99+");
        else return (String.valueOf(badgeCount));
    }

    /**
     * Returns the position of the first group that holds a title equal to the selected board, or
     * -1 when none does.
     */
    public int getGroupPosHavingSelectedBoard(){
        for(Group g :mContent){
            for(Title t : g.getChildTitleList()){
                if(mSelectedBoardId == t.getId()) return (mContent.indexOf(g));
            }
        }
        return (-1);
    }


    @Override
    public String getGroup(int groupPos) {
        return (mContent.get(groupPos).getName());
    }

    @Override
    public int getGroupCount() {
        return (mContent.size());
    }

    @Override
    public long getGroupId(int groupPos) {
        // The position serves as the id, which matches hasStableIds returning false.
        return (groupPos);
    }

    @Override
    public View getGroupView(int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if(convertView==null){
            convertView = mInflater.inflate(R.layout.group_row_widget,parent,false);
            holder = new GroupViewHolder(convertView);
        }else {
            holder = (GroupViewHolder)convertView.getTag();
        }
        holder.pos = groupPos;
        holder.tvGroupName.setText(getGroup(groupPos));
        return (convertView);
    }

    @Override
    public String getChild(int groupPos, int childPos) {
        return (mContent.get(groupPos).getChildTitleList().get(childPos).getName());
    }

    @Override
    public int getChildrenCount(int groupPos) {
        return (mContent.get(groupPos).getChildTitleList().size());
    }

    @Override
    public long getChildId(int groupPos, int childPos) {
        return (mContent.get(groupPos).getChildTitleList().get(childPos).getId());
    }

    @Override
    public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {

        TitleViewHolder holder;
        if(convertView==null){
            convertView = mInflater.inflate(R.layout.title_row_widget,parent,false);
            holder = new TitleViewHolder(convertView);
        }else{
            holder = (TitleViewHolder)convertView.getTag();
        }
        holder.groupPos = groupPos;
        holder.childPos = childPos;
        holder.tvTitleNameWidget.setText(getChild(groupPos,childPos));
        holder.tvTitleBadgeWidget.setText(getChildBadgeCount(groupPos,childPos));

        // The flat position of the row changes as groups expand or collapse, so it is computed
        // from the packed position on each bind.
        ExpandableListView expParent = (ExpandableListView)parent;
        long packedPosition = ExpandableListView.getPackedPositionForChild(groupPos,childPos);
        int index = expParent.getFlatListPosition(packedPosition);
        // Only the selected board's row is checked; a recycled or shifted row that was checked is
        // unchecked so that a single board stays marked.
        if(mSelectedBoardId == getChildId(groupPos,childPos)){
            expParent.setItemChecked(index,true);
        }else if(expParent.isItemChecked(index)){
            expParent.setItemChecked(index,false);
        }
        return (convertView);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPos, int childPos) {
        return true;
    }


    /**
     * Stored as the row view's tag so a recycled row reuses its looked-up TextViews; the positions
     * are recorded on each bind.
     */
    private static class  TitleViewHolder{
        public TextView tvTitleNameWidget;
        public TextView tvTitleBadgeWidget;
        public int groupPos,childPos;

        public TitleViewHolder(View convertView) {
            tvTitleNameWidget =
                    (TextView)convertView.findViewById(R.id.tvTitleNameWidget);
            tvTitleBadgeWidget =
                    (TextView)convertView.findViewById(R.id.tvTitleBadgeWidget);
            convertView.setTag(this);
        }
    }

    /**
     * Stored as the group row's tag, the same way the title holder is, so recycled group rows skip
     * findViewById.
     */
    private static class GroupViewHolder{
        public TextView tvGroupName;
        public int pos;

        public GroupViewHolder(View convertView) {
            tvGroupName = (TextView)convertView.findViewById(R.id.tvGroupNameWidget);
            convertView.setTag(this);
        }
    }
}
