/*
 * Backs a two-level navigation list in which each group row is a group of boards and each child
 * row is a board (a Title), with one extra add-board row at child position 0. Groups and titles
 * are stored in SQLite as singly linked lists. The _setting row _first_group_id points at the head
 * group, each _group_list row holds _next and _first_title_id, each _title_list row holds _next,
 * and 0 ends a chain. The constructor walks those chains into mContent, and that order must keep
 * matching the chains because deletes relink through the neighbour in the in-memory list. New
 * groups and titles are prepended, both in the database and at index 0 of the lists. The settings
 * ToggleButton switches rows between display and edit views, and the expand/collapse callbacks set
 * one-shot dirty flags that the next getGroupView call turns into an arrow animation.
 */
package com.dranoro.alpha.memoing;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.dranoro.alpha.memoing.data.Group;
import com.dranoro.alpha.memoing.data.Title;

import java.util.ArrayList;

/**
 * Group ids are plain positions and child ids are title row ids, with 0 for the add-board row.
 */
public class NavigationExpandableListAdapter extends BaseExpandableListAdapter {
    private LayoutInflater mInflater;
    /**
     * Shared with the caller and changed in place. Index i holds the i-th group along the _next
     * chain from mFirstGroupId, and each group's title list follows its _first_title_id chain the
     * same way.
     */
    private ArrayList<Group> mContent = null;
    private Context mContext;
    private SQLiteDatabase mDb;
    /**
     * Checked means settings mode: group and title rows show their editors, the add-board row is
     * visible and every group is forced open.
     */
    private ToggleButton mTbSetting;
    /**
     * Row id of the selected title, or 0 after the selected title or its group is deleted.
     * getChildView checks the matching row and getChildBadgeCount recounts its badge from the
     * database.
     */
    private long mSelectedChildId;
    /**
     * Set by editTitle whenever any title is renamed, and changed otherwise only through
     * setSelectedBoardNameChanged.
     */
    private boolean mSelectedChildNameDirty;
    /**
     * In-memory copy of _setting's _first_group_id, the head of the group chain, where 0 means no
     * groups. createGroup reads it as the new head's _next, so it must follow every head change.
     */
    private int mFirstGroupId;

    /**
     * Initializes a NavigationExpandableListAdapter and loads the groups and boards from the database.
     * @param c
     * @param groupList
     * @param db
     * @param tbSetting
     */
    public NavigationExpandableListAdapter(Context c, ArrayList<Group> groupList,
                                           SQLiteDatabase db, ToggleButton tbSetting) {
        mContext = c;
        mContent = groupList;
        mDb = db;
        mTbSetting = tbSetting;
        mInflater = LayoutInflater.from(c);

        // Loading appends to groupList rather than replacing it, so positions match the database
        // chain only when the list starts empty.
        loadGroupAndBoard();
    }

    /**
     * Seeds the sample groups and boards. It first repeats the head lookup from loadGroupAndBoard,
     * creating the _first_group_id setting row with 0 if it is missing, so createGroup links new
     * groups to the right head.
     */
    public void insertSample() {
        Cursor c = mDb.query(
                "_setting",
                new String[]{
                        "_value_long"
                },
                "_key=?",
                new String[]{"_first_group_id"},
                null,
                null,
                null
        );

        // A present row gives the stored head; otherwise the setting row is created with 0, so
        // that later updates by key have a row to change.
        if (c.moveToNext()) {
            mFirstGroupId = c.getInt(c.getColumnIndexOrThrow("_value_long"));
        } else {
            ContentValues cv = new ContentValues();
            cv.put("_key", "_first_group_id");
            cv.put("_value_long", 0);
            mDb.insert("_setting", null, cv);
            mFirstGroupId = 0;
        }

        c.close();

        String[] sampleGroups = mContext.getResources().getStringArray(R.array.sample_groups);
        // Indexed by group position, so sample_groups may hold at most four entries or
        // sampleBoards[i] throws.
        String[][] sampleBoards = {mContext.getResources().getStringArray(R.array.sample_boards1),
                mContext.getResources().getStringArray(R.array.sample_boards2),
                mContext.getResources().getStringArray(R.array.sample_boards3),
                mContext.getResources().getStringArray(R.array.sample_boards4)};

        // Walks backwards because createGroup prepends. With groups A, B, C it creates C, then B,
        // then A, which leaves A first. Only index 0, the last one created, starts expanded.
        for (int i = sampleGroups.length - 1; i >= 0; i--) {
            boolean expand;
            if (i == 0) expand = true;
            else expand = false;
            // makeSampleChild is false, so the group gets only the listed boards and no empty
            // title.
            createGroup(sampleGroups[i], false, expand);
            // Reversed for the same reason, since createTitle prepends. mContent.get(0) is the
            // group just added, because createGroup inserts at index 0.
            for (int j = sampleBoards[i].length - 1; j >= 0; j--) {
                createTitle(mContent.get(0), sampleBoards[i][j]);
            }
        }
    }

    /**
     * Rebuilds mContent by following the linked lists rather than reading rows in storage order,
     * so the list order is the chain order that deleteGroup and deleteTitle rely on.
     */
    private void loadGroupAndBoard() {
        Cursor c = mDb.query(
                "_setting",
                new String[]{
                    "_value_long"
                },
                "_key=?",
                new String[]{"_first_group_id"},
                null,
                null,
                null
        );

        // A missing setting row is treated like an empty database: it is created with 0 and the
        // group walk below does nothing.
        if (c.moveToNext()) {
            mFirstGroupId = c.getInt(c.getColumnIndexOrThrow("_value_long"));
        } else {
            ContentValues cv = new ContentValues();
            cv.put("_key", "_first_group_id");
            cv.put("_value_long", 0);
            mDb.insert("_setting", null, cv);
            mFirstGroupId = 0;
        }

        // Closed before the chain walk, which opens its own cursor for each group and each title.
        c.close();

        // Follows _next from the head until it reaches 0. Each group costs one query, and each
        // title costs one query plus one badge count.
        int nextGroupId = mFirstGroupId;
        while (nextGroupId != 0) {
            String[] groupProjection = {
                    "_id",
                    "_name",
                    "_expanded",
                    "_next",
                    "_first_title_id"
            };
            Cursor groupCursor = mDb.query(
                    "_group_list",
                    groupProjection,
                    "_id=?",
                    new String[]{String.valueOf(nextGroupId)},
                    null,
                    null,
                    null
            );
            if (groupCursor.moveToNext()) {
                int groupId = groupCursor.getInt(groupCursor.getColumnIndexOrThrow("_id"));
                String groupName = groupCursor.getString(groupCursor.getColumnIndexOrThrow("_name"));
                boolean expand;
                // The expanded flag is stored as an integer, and only 1 loads as open.
                if (groupCursor.getInt(groupCursor.getColumnIndexOrThrow("_expanded")) == 1) {
                    expand = true;
                } else {
                    expand = false;
                }
                // The next id is taken before the title walk, so the outer loop advances once this
                // group is done.
                nextGroupId = groupCursor.getInt(groupCursor.getColumnIndexOrThrow("_next"));
                int firstTitleItemId = groupCursor.getInt(groupCursor.getColumnIndexOrThrow("_first_title_id"));
                int nextTitleId = firstTitleItemId;
                ArrayList<Title> titleList = new ArrayList<>();
                // The same chain walk for the group's titles, starting at its _first_title_id, so
                // titleList holds the head title at index 0.
                while (nextTitleId != 0) {
                    String[] titleProjection = {
                            "_id",
                            "_name",
                            "_opened",
                            "_next"
                    };
                    String titleSelection = "_id=?";
                    String[] titleSelectionArgs = {String.valueOf(nextTitleId)};
                    Cursor titleCursor = mDb.query(
                            "_title_list",
                            titleProjection,
                            titleSelection,
                            titleSelectionArgs,
                            null,
                            null,
                            null
                    );
                    if (titleCursor.moveToNext()) {
                        int titleId = titleCursor.getInt(titleCursor.getColumnIndexOrThrow("_id"));
                        String titleName = titleCursor.getString(titleCursor.getColumnIndexOrThrow("_name"));
                        // Titles are always loaded with open false, whatever is stored.
                        boolean open = false;
                        nextTitleId = titleCursor.getInt(titleCursor.getColumnIndexOrThrow("_next"));
                        // The badge is cached in the Title here. Later, only the selected title's
                        // badge is recounted, in getChildBadgeCount.
                        long badgeSize = getBadgeCount(titleId);
                        titleList.add(new Title(titleId, titleName, open, nextTitleId, groupId, badgeSize));
                    }
                    // Closed inside the loop, since a new cursor is opened for every title.
                    titleCursor.close();
                }
                // The Group keeps its own _next and first title id, so deletes can relink without
                // reading the database again.
                mContent.add(new Group(groupId, groupName, expand, nextGroupId, firstTitleItemId, titleList));
            }
            groupCursor.close();
        }
    }

    /**
     * Counts the title's memo rows that have _done=0; for example, a title whose memos have _done
     * values 0, 1, 0 gives 2. titleId is an int, so joining it into the SQL adds only digits.
     */
    private long getBadgeCount(int titleId) {
        String sql = "SELECT COUNT(*) FROM _memo_list WHERE _parent_title_id=" + titleId + " AND _done=0;";
        // The statement is compiled on every call and closed before the count is returned.
        SQLiteStatement statement = mDb.compileStatement(sql);
        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    /**
     * Only stores the id; the list shows the change the next time getChildView binds the rows.
     */
    public void setSelectedBoardId(long boardId) {
        mSelectedChildId = boardId;
    }

    public long getSelectedBoardId() {
        return mSelectedChildId;
    }

    public boolean isSelectedBoardNameChanged() {
        return mSelectedChildNameDirty ;
    }

    public void setSelectedBoardNameChanged(boolean changed) {
        mSelectedChildNameDirty = changed;
    }

    /**
     * Returns the group's name, not a Group object; the rename listener compares against it before
     * saving.
     */
    public String getGroup(int groupPos) {
        return mContent.get(groupPos).getName();
    }

    public int getGroupCount() {
        return mContent.size();
    }

    /**
     * Ids shift whenever a group is added at the front or removed, because they are positions.
     */
    public long getGroupId(int groupPos) {
        return groupPos;
    }

    /**
     * Caches a group row's views and wires its listeners once per inflated view. pos is rewritten
     * on every bind, so a recycled row acts on the group it currently shows.
     */
    private static class GroupViewHolder {
        public int pos;
        public ImageView ivGroupExpanded;
        public ViewSwitcher vsGroup;
        public EditText etEditGroupName;
        public TextView tvGroupName;
        public ImageView ivDeleteGroup;

        public GroupViewHolder(final NavigationExpandableListAdapter outer, View convertView) {
            ivGroupExpanded = (ImageView) convertView.findViewById(R.id.ivGroupExpanded);
            vsGroup = (ViewSwitcher) convertView.findViewById(R.id.vsGroup);
            tvGroupName = (TextView) convertView.findViewById(R.id.tvGroupName);
            etEditGroupName = (EditText) convertView.findViewById(R.id.etEditGroupName);
            ivDeleteGroup = (ImageView) convertView.findViewById(R.id.ivDeleteGroup);

            // Saves a rename when the editor loses focus, and only if the text differs from the
            // model's name, so leaving the field unchanged writes nothing.
            etEditGroupName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String oldStr = outer.getGroup(pos);
                        String newStr = etEditGroupName.getText().toString();
                        if (newStr != null && !newStr.equals(oldStr)) {
                            outer.editGroup(newStr, pos);
                            tvGroupName.setText(newStr);
                        }
                    }
                }
            });

            // Only opens the confirmation dialog; the group is removed when the user confirms it.
            ivDeleteGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    outer.deleteGroup(pos);
                }
            });

            // Kept as the tag so getGroupView can recover the holder from a recycled view.
            convertView.setTag(this);
        }
    }

    /**
     * Make a view to hold each row.
     * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View,
     * android.view.ViewGroup)
     */
    public View getGroupView(final int groupPos,
                             boolean isExpanded,
                             View convertView,
                             ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        GroupViewHolder holder;

        // When view is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the view supplied
        // by ListView is null.
        if (convertView == null) {
            // Inflated with attachToRoot false, because the list view attaches rows itself.
            convertView = mInflater.inflate(R.layout.group_row, parent, false);
            holder = new GroupViewHolder(this, convertView);
        } else {
            // Get the ViewHolder back to get fast access to the TextView.
            holder = (GroupViewHolder) convertView.getTag();
        }

        // Must be set on every bind, since a recycled view may have shown another group whose
        // position the listeners would otherwise use.
        holder.pos = groupPos;

        if (mTbSetting.isChecked()) {
            // Settings mode shows ViewSwitcher child 1, which holds the name editor, and display
            // mode shows child 0. Both switches are skipped when the right child is already shown.
            if (holder.vsGroup.getDisplayedChild() == 0) {
                holder.vsGroup.setDisplayedChild(1);
            }
            // The editor text is refreshed from the model on every bind while in settings mode.
            holder.etEditGroupName.setText(getGroup(groupPos));
        } else {
            // Leaving edit mode also hides the soft keyboard, which may still be up for the editor
            // that is being switched away.
            if (holder.vsGroup.getDisplayedChild() == 1) {
                holder.vsGroup.setDisplayedChild(0);
                hideSoftKeyboard(holder.vsGroup);
            }
        }

        Group group = mContent.get(groupPos);

        // Set by onGroupExpanded and used once here, so the arrow rotates only on the first bind
        // after a user expand.
        if (group.isExpandDirty()) {
            group.setExpandDirty(false);
            group.setExpand(true);
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.rotate_group_expand);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Starts from the closed arrow image, so the rotation begins from the
                    // collapsed look.
                    holder.ivGroupExpanded.setImageResource(R.drawable.ic_fill_arrow_right_192px);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            holder.ivGroupExpanded.startAnimation(anim);
        } else if (group.isCollapseDirty()) {
            // Mirror case for onGroupCollapsed: it clears the flag and rotates from the open arrow
            // image.
            group.setCollapseDirty(false);
            group.setExpand(false);
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.rotate_group_collapse);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    holder.ivGroupExpanded.setImageResource(R.drawable.ic_arrow_right_down_192px);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            holder.ivGroupExpanded.startAnimation(anim);
        } else {
            // With no pending animation, it drops any finished one and makes the widget's expand
            // state and the arrow image match the model.
            holder.ivGroupExpanded.clearAnimation();
            ExpandableListView elvParent = (ExpandableListView)parent;

            // Settings mode forces every group open so that all editors and add rows can be
            // reached. onGroupExpanded ignores expansions made in that mode, so the stored flag is
            // left unchanged.
            if (group.isExpand() || mTbSetting.isChecked()) {
                if (!elvParent.isGroupExpanded(groupPos)) {
                    elvParent.expandGroup(groupPos);
                }
                holder.ivGroupExpanded.setImageResource(R.drawable.ic_arrow_right_down_192px);
            } else {
                // Collapsing here triggers onGroupCollapsed, which changes nothing because the
                // model already says collapsed.
                if (elvParent.isGroupExpanded(groupPos)) {
                    elvParent.collapseGroup(groupPos);
                }
                holder.ivGroupExpanded.setImageResource(R.drawable.ic_fill_arrow_right_192px);
            }
        }

        // Bind the data efficiently with the holder.
        holder.tvGroupName.setText(getGroup(groupPos));

        return convertView;
    }

    //The Child methods

	/**
	 * Gets the data item associated with the specified position in the data
	 * set.
	 *
	 * @param groupPos
	 *            The position of the group that contains the child.
	 * @param childPos
	 *            The position of the child (within the group) whose data we
	 *            want.
	 * @return The title string associated with the child.
	 */
    public String getChild(int groupPos, int childPos) {
        // Child position 0 is the add-board row and has no title, so null marks it. Positions 1
        // and up map to title index childPos - 1; for example, childPos 3 reads the third title,
        // at index 2.
        int i = childPos - 1;
        if (i == -1) {
            return null;
        } else {
            return mContent.get(groupPos).getChildTitleList().get(i).getName();
        }
    }

    public int getChildrenCount(int groupPos) {
        // Adds one child for the add-board row. A group with 2 titles reports 3 children, and an
        // empty group still reports 1.
        return mContent.get(groupPos).getChildTitleList().size() + 1;
    }

	/**
	 * Gets the ID for the given child within a given group. The first child
	 * position holds no Title and returns 0; other positions return the ID
	 * of the associated Title.
	 *
	 * @param groupPos
	 *            The position of the group that contains the child.
	 * @param childPos
	 *            The position of the child within the group for which the ID is
	 *            wanted.
	 * @return The ID associated with the child.
	 */
	public long getChildId(int groupPos, int childPos) {
        int i = childPos - 1;
        if (i == -1) {
            return 0;
        } else {
            return mContent.get(groupPos).getChildTitleList().get(i).getId();
        }
    }

    /**
     * Returns the badge text for a title row, or null for the add row. Only the selected title is
     * recounted from _memo_list and has its cached count updated; other titles show the count
     * cached at load or creation.
     */
    private String getChildBadgeCount(int groupPos, int childPos) {
        int i = childPos - 1;
        if (i == -1) {
            return null;
        } else {
            Title title = mContent.get(groupPos).getChildTitleList().get(i);
            int titleId = title.getId();

            if (mSelectedChildId == titleId) {
                long badgeCount = getBadgeCount(titleId);
                title.setBadgeCount(badgeCount);
            }

            long badgeCount = title.getBadgeCount();
            // Capped for display: 150 becomes "99+", while 99 stays "99".
            if (badgeCount > 99) {
                return "99+";
            } else {
                return String.valueOf(badgeCount);
            }
        }
    }

    /**
     * Caches a child row's views. groupPos and childPos are reassigned on each bind and read by
     * every listener, so a recycled row edits or deletes the title it currently shows.
     */
    private static class TitleViewHolder {
        public int groupPos;
        public int childPos;
        public ImageView ivHeader;
        public ViewFlipper vfTitle;
        public TextView tvTitleName;
        public TextView tvTitleBadge;
        public EditText etEditTitleName;
        public ImageView ivDeleteTitle;
        public EditText etNewTitle;
        public ImageView ivAddTitle;

        public TitleViewHolder(final NavigationExpandableListAdapter outer, View convertView) {
            ivHeader = (ImageView) convertView.findViewById(R.id.ivHeader);
            vfTitle = (ViewFlipper) convertView.findViewById(R.id.vfTitle);
            tvTitleName = (TextView) convertView.findViewById(R.id.tvTitleName);
            tvTitleBadge = (TextView) convertView.findViewById(R.id.tvTitleBadge);
            etEditTitleName = (EditText) convertView.findViewById(R.id.etEditTitleName);
            ivDeleteTitle = (ImageView) convertView.findViewById(R.id.ivDeleteTitle);
            etNewTitle = (EditText) convertView.findViewById(R.id.etNewTitle);
            ivAddTitle = (ImageView) convertView.findViewById(R.id.ivAddTitle);

            // Renames on focus loss when the text differs from the current model name at that
            // position. editTitle writes the database and sets the name-changed flag.
            etEditTitleName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String oldStr = outer.getChild(groupPos, childPos);
                        String newStr = etEditTitleName.getText().toString();
                        if (newStr != null && !newStr.equals(oldStr)) {
                            outer.editTitle(newStr, groupPos, childPos);
                            tvTitleName.setText(newStr);
                        }
                    }
                }
            });

            // While the new-board field has focus, the add icon is shown with a grow animation
            // that is cleared when it ends. Losing focus hides the icon again.
            etNewTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        ivAddTitle.setVisibility(View.VISIBLE);
                        Animation anim = AnimationUtils.loadAnimation(outer.mContext, R.anim.flip_grow_from_middle);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ivAddTitle.clearAnimation();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        ivAddTitle.startAnimation(anim);
                    } else {
                        ivAddTitle.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Adds a board named with whatever text is in the field, including empty text, at the
            // front of the group. It then refreshes the list and clears the field for the next
            // entry.
            ivAddTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Group parentGroup = outer.mContent.get(groupPos);
                    String newTitleName = etNewTitle.getText().toString();

                    outer.createTitle(parentGroup, newTitleName);

                    outer.notifyDataSetChanged();

                    etNewTitle.setText("");
                }
            });

            // Only asks for confirmation; deleteTitle removes the title once the user confirms.
            ivDeleteTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    outer.deleteTitle(groupPos, childPos);
                }
            });

            convertView.setTag(this);
        }
    }

    /**
     * Make a view to hold each row.
     * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean,
     *      android.view.View, android.view.ViewGroup)
     */
    public View getChildView(final int groupPos,
                             final int childPos,
                             boolean isLastChild,
                             View convertView,
                             ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        TitleViewHolder holder;

        // When view is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the view supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.title_row, parent, false);
            holder = new TitleViewHolder(this, convertView);
        } else {
            // Get the ViewHolder back to get fast access to the TextView.
            holder = (TitleViewHolder) convertView.getTag();
        }
        // Positions are updated before any listener on a recycled view can fire.
        holder.groupPos = groupPos;
        holder.childPos = childPos;

        // Bind the data efficiently with the holder.
        String titleName = getChild(groupPos, childPos);

        // A null name means child 0, the add-board row, whose new-title input is ViewFlipper child
        // 2. The row shows only in settings mode, and hiding it also clears any half-typed name.
        if (titleName == null) {
            holder.vfTitle.setDisplayedChild(2);
            holder.ivHeader.setVisibility(View.GONE);
            if (mTbSetting.isChecked()) {
                holder.vfTitle.setVisibility(View.VISIBLE);
            } else {
                holder.vfTitle.setVisibility(View.GONE);
                holder.etNewTitle.setText("");
            }
        } else {
            holder.ivHeader.setVisibility(View.VISIBLE);
            holder.vfTitle.setVisibility(View.VISIBLE);
            // Title rows use flipper child 1 with the editor in settings mode, or child 0 with the
            // name and badge otherwise. Badges are computed only for the display form.
            if (mTbSetting.isChecked()) {
                holder.vfTitle.setDisplayedChild(1);
                holder.etEditTitleName.setText(titleName);
            } else {
                holder.vfTitle.setDisplayedChild(0);
                holder.tvTitleName.setText(titleName);
                holder.tvTitleBadge.setText(getChildBadgeCount(groupPos, childPos));
            }
            // Syncs the check mark with mSelectedChildId. The flat list index is found from the
            // packed group/child position, the matching title is checked, and a recycled row still
            // checked for another title is unchecked.
            ExpandableListView expParent = (ExpandableListView)parent;
            long packedPosition = ExpandableListView.getPackedPositionForChild(groupPos, childPos);
            int index = expParent.getFlatListPosition(packedPosition);
            if (mSelectedChildId == getChildId(groupPos, childPos)) {
                expParent.setItemChecked(index, true);
            } else if (expParent.isItemChecked(index)) {
                expParent.setItemChecked(index, false);
            }
        }

        return convertView;
    }

	/**
	 * Indicates whether the child and group IDs are stable across changes to
	 * the underlying data.
	 *
	 * @return Whether or not the same ID always refers to the same object.
	 * @see android.widget.ExpandableListAdapter#hasStableIds()
	 */
	public boolean hasStableIds() {
		// False because group ids are positions and change when groups are added or removed.
		return false;
	}

	/**
	 * Whether the child at the specified position is selectable.
	 *
	 * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
	 */
	public boolean isChildSelectable(int groupPos, int childPos) {
		return true;
	}

    /**
     * Persists a user expand. When the model says collapsed and settings mode is off, it marks the
     * group expanded, sets the expand-dirty flag for the arrow animation and writes _expanded=1.
     * Expansions that getGroupView forces in settings mode fail these checks and are not stored.
     */
    public void onGroupExpanded(int groupPos) {
        super.onGroupExpanded(groupPos);

        Group group = mContent.get(groupPos);
        if (!group.isExpand() && !mTbSetting.isChecked()) {
            group.setExpand(true);
            group.setExpandDirty(true);

            ContentValues cv = new ContentValues();
            cv.put("_expanded", 1);
            mDb.update("_group_list", cv, "_id=?", new String[]{String.valueOf(group.getId())});
        }
    }

    /**
     * Persists a collapse only when the model says expanded, so collapses that getGroupView makes
     * to match a collapsed model change nothing. No settings-mode check is made here.
     */
    public void onGroupCollapsed(int groupPos) {
        super.onGroupCollapsed(groupPos);

        Group group = mContent.get(groupPos);
        if (group.isExpand()) {
            group.setExpand(false);
            group.setCollapseDirty(true);

            ContentValues cv = new ContentValues();
            cv.put("_expanded", 0);
            mDb.update("_group_list", cv, "_id=?", new String[]{String.valueOf(group.getId())});
        }
    }

    /**
     * The user-facing form: the new group gets one title with an empty name and starts expanded.
     */
    public void createGroup(String groupName) {
        createGroup(groupName, true, true);
    }

    /**
     * Prepends a group. The new row's _next is the old head, and then the setting row and
     * mFirstGroupId are set to the new id. The old head must still be in mFirstGroupId when the
     * row and the Group are built, which is why the head update comes last.
     */
    public void createGroup(String groupName, boolean makeSampleChild, boolean expand) {
        ContentValues cv = new ContentValues();
        cv.put("_name", groupName);
        cv.put("_expanded", Boolean.valueOf(expand));
        cv.put("_next", mFirstGroupId);
        cv.put("_first_title_id", 0);
        // The returned row id is narrowed to int, the type the models use for ids.
        int newGroupId = (int) mDb.insert("_group_list", null, cv);

        Group newGroup = new Group(newGroupId, groupName, expand, mFirstGroupId);
        // The title is created before the group joins mContent; createTitle works on the Group
        // object directly, so the group's list position does not matter.
        if (makeSampleChild) createTitle(newGroup, "");
        // Index 0 keeps mContent in chain order, since the new group is now the head.
        mContent.add(0, newGroup);

        ContentValues cv1 = new ContentValues();
        cv1.put("_value_long", newGroupId);
        mDb.update("_setting", cv1, "_key=?", new String[]{"_first_group_id"});

        mFirstGroupId = newGroupId;

        notifyDataSetChanged();
    }

    /**
     * Renames the group in the database and the model. The caller updates the visible TextView
     * itself, and no notify is made.
     */
    private void editGroup(String groupName, int groupPos) {
        Group group = mContent.get(groupPos);

        ContentValues cv = new ContentValues();
        cv.put("_name", groupName);
        mDb.update("_group_list", cv, "_id=?", new String[]{String.valueOf(group.getId())});

        group.setName(groupName);
    }

    /**
     * Asks for confirmation, then removes the group. It unlinks the group from the chain, deletes
     * each of its titles' memos, the titles and the group row, and then drops the group from
     * mContent.
     */
    private void deleteGroup(int groupPos) {
        final Group group = mContent.get(groupPos);
        AlertDialog ad = new AlertDialog.Builder(mContext)
                .setTitle(mContext.getText(R.string.confirm_title_delete_group))
                .setMessage("\"" + group.getName() + "\"\n" + mContext.getText(R.string.confirm_msg_delete_group))
                .setCancelable(true)
                .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.confirm_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String groupId = String.valueOf(group.getId());

                        int nextGroupId = group.getNextGroupId();

                        // Relinking uses the previous entry in mContent, which holds only while
                        // mContent follows chain order. For the head, the setting row and
                        // mFirstGroupId move to the next group, or to 0 when it was the only
                        // group.
                        if (groupPos > 0) {
                            // 一個前のグループのnextIdを設定
                            Group prevGroup = mContent.get(groupPos - 1);
                            String prevGroupId = String.valueOf(prevGroup.getId());

                            ContentValues cv = new ContentValues();
                            cv.put("_next", nextGroupId);
                            mDb.update("_group_list", cv, "_id=?", new String[]{prevGroupId});
                            prevGroup.setNextId(nextGroupId);
                        } else {
                            // 最初のグループの場合、setting::_first_group_idを更新
                            ContentValues cv = new ContentValues();
                            cv.put("_value_long", nextGroupId);
                            mDb.update("_setting", cv, "_key=?", new String[]{"_first_group_id"});
                            mFirstGroupId = nextGroupId;
                        }

                        // Memos are deleted title by title, since _memo_list refers only to a
                        // title id. If the selected title is among them, the selection resets to
                        // 0.
                        for (Title t: group.getChildTitleList()) {
                            int titleId = t.getId();
                            mDb.delete("_memo_list", "_parent_title_id=?", new String[]{String.valueOf(titleId)});

                            if (mSelectedChildId == titleId) {
                                setSelectedBoardId(0);
                            }
                        }

                        // All of the group's titles then go in one statement by parent group id,
                        // with the group row deleted last.
                        mDb.delete("_title_list", "_parent_group_id=?", new String[]{groupId});

                        mDb.delete("_group_list", "_id=?", new String[]{groupId});

                        mContent.remove(group);

                        notifyDataSetChanged();
                    }
                })
                .create();
        ad.show();
    }

    /**
     * グループに子のBoardを追加する
     *
     * @param parentGroup
     * @param titleName
     */
    public void createTitle(final Group parentGroup, String titleName) {
        // Prepends a title. The new row's _next and the model's next id are the group's current
        // first title id, and then the group's _first_title_id is set to the new id in both the
        // database and the model. It does not notify the list; callers do that.
        int firstTitleId = parentGroup.getFirstChildTitleId();

        // 新しい子を生成
        ContentValues cv = new ContentValues();
        cv.put("_name", titleName);
        cv.put("_opened", 0);
        cv.put("_next", firstTitleId);
        cv.put("_parent_group_id", parentGroup.getId());
        cv.put("_first_memo_id", 0);
        // Narrowed to int like the other ids; the new title starts closed with a badge count of 0.
        int newTitleId = (int) mDb.insert("_title_list", null, cv);

        Title newTitle = new Title(newTitleId, titleName, false, firstTitleId, parentGroup.getId(), 0);

        ContentValues cv1 = new ContentValues();
        cv1.put("_first_title_id", newTitleId);
        String selection = "_id=?";
        String[] selectionArgs = {String.valueOf(parentGroup.getId())};
        mDb.update("_group_list", cv1, selection, selectionArgs);
        parentGroup.setFirstChildTitleId(newTitle.getId());

        // Index 0 keeps the title list in chain order, so the new board appears at child position
        // 1, just below the add row.
        parentGroup.getChildTitleList().add(0, newTitle);
    }

    private void editTitle(String newName, int groupPos, int childPos) {
        Group parentGroup = mContent.get(groupPos);
        // childPos counts the add row, so the title index is childPos - 1. The name-changed flag
        // below is set for any title, not only the selected one.
        Title title = parentGroup.getChildTitleList().get(childPos - 1);

        ContentValues cv = new ContentValues();
        cv.put("_name", newName);
        mDb.update("_title_list", cv, "_id=?", new String[]{String.valueOf(title.getId())});

        title.setName(newName);
        setSelectedBoardNameChanged(true);

        if (!mTbSetting.isChecked()) notifyDataSetChanged();
    }

    /**
     * Titleを削除する
     *
     * @param groupPos
     * @param childPos
     */
    public void deleteTitle(int groupPos, int childPos) {
        // Converts the child position to a title index; for example, childPos 1 is the first
        // title, at index 0.
        final int titlePos = childPos - 1;
        final Group parentGroup = mContent.get(groupPos);
        final Title title = parentGroup.getChildTitleList().get(titlePos);

        AlertDialog ad = new AlertDialog.Builder(mContext)
                .setTitle(mContext.getText(R.string.confirm_title_delete_board))
                .setMessage("\"" + title.getName() + "\"\n" + mContext.getText(R.string.confirm_msg_delete_board))
                .setCancelable(true)
                .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.confirm_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String titleId = String.valueOf(title.getId());

                        int nextTitleId = title.getNextTitleId();

                        // Relinks through the previous title in the in-memory list, which matches
                        // chain order. For the first title, the group's _first_title_id moves to
                        // the next title, or to 0 when it was the only one.
                        if (titlePos > 0) {
                            Title prevTitle = parentGroup.getChildTitleList().get(titlePos - 1);
                            String prevTitleId = String.valueOf(prevTitle.getId());

                            ContentValues cv = new ContentValues();
                            cv.put("_next", nextTitleId);
                            mDb.update("_title_list", cv, "_id=?", new String[]{prevTitleId});

                            prevTitle.setNextId(nextTitleId);
                        } else {
                            String parentId = String.valueOf(parentGroup.getId());

                            ContentValues cv = new ContentValues();
                            cv.put("_first_title_id", nextTitleId);
                            mDb.update("_group_list", cv, "_id=?", new String[]{parentId});

                            parentGroup.setFirstChildTitleId(nextTitleId);
                        }

                        // The selection is reset when the deleted title was the selected one, so
                        // getChildView checks no row for it.
                        if (mSelectedChildId == title.getId()) {
                            setSelectedBoardId(0);
                        }

                        // Memos go first, then the title row, then the model entry at its index.
                        mDb.delete("_memo_list", "_parent_title_id=?", new String[]{titleId});

                        mDb.delete("_title_list", "_id=?", new String[]{titleId});

                        parentGroup.getChildTitleList().remove(titlePos);

                        notifyDataSetChanged();
                    }
                })
                .create();
        ad.show();
    }

    private void showSoftKeyboard(View view) {
        // Only when focus is granted does it put the caret at the end of an EditText and ask the
        // input method to show the keyboard.
        if (view.requestFocus()) {
            if (view instanceof EditText) {
                EditText et = (EditText) view;
                et.setSelection(et.getText().length());
            }
            InputMethodManager imm =
                    (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideSoftKeyboard(View view) {
        InputMethodManager imm =
                (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the window that holds the given view, found through the view's
        // window token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * デバッグ用
     */
    public void printAllInfo() {
        // Reads the _selected_title_id setting and defaults to 0 when the row is absent.
        Cursor c = mDb.query(
                "_setting",
                new String[]{
                        "_value_long"
                },
                "_key=?",
                new String[]{"_selected_title_id"},
                null,
                null,
                null
        );

        long selectedBoardId;
        if (c.moveToNext()) {
            selectedBoardId = c.getLong(c.getColumnIndexOrThrow("_value_long"));
        } else {
            selectedBoardId = 0;
        }

        c.close();

        // Tables are scanned in storage order, not chain order, so rows that no chain reaches are
        // read as well.
        Cursor cursorGroup = mDb.query(
                "_group_list",
                new String[]{
                        "_id",
                        "_name",
                        "_expanded",
                        "_next",
                        "_first_title_id"
                },
                null,
                null,
                null,
                null,
                null
        );

        while (cursorGroup.moveToNext()) {
            int id = cursorGroup.getInt(cursorGroup.getColumnIndexOrThrow("_id"));
            String name = cursorGroup.getString(cursorGroup.getColumnIndexOrThrow("_name"));
            boolean expand;
            if (cursorGroup.getInt(cursorGroup.getColumnIndexOrThrow("_expanded")) == 1) {
                expand = true;
            } else {
                expand = false;
            }
            int nextId = cursorGroup.getInt(cursorGroup.getColumnIndexOrThrow("_next"));
            int firstTitleId = cursorGroup.getInt(cursorGroup.getColumnIndexOrThrow("_first_title_id"));
        }
        cursorGroup.close();

        for (Group group : mContent) {
        }

        Cursor cursorTitle = mDb.query(
                "_title_list",
                new String[]{
                        "_id",
                        "_name",
                        "_opened",
                        "_next",
                        "_parent_group_id",
                        "_first_memo_id"
                },
                null,
                null,
                null,
                null,
                null
        );

        while (cursorTitle.moveToNext()) {
            int titleId = cursorTitle.getInt(cursorTitle.getColumnIndexOrThrow("_id"));
            String name = cursorTitle.getString(cursorTitle.getColumnIndexOrThrow("_name"));
            boolean opened;
            if (cursorTitle.getInt(cursorTitle.getColumnIndexOrThrow("_opened")) == 1) {
                opened = true;
            } else {
                opened = false;
            }
            int nextId = cursorTitle.getInt(cursorTitle.getColumnIndexOrThrow("_next"));
            int parentGroupId = cursorTitle.getInt(cursorTitle.getColumnIndexOrThrow("_parent_group_id"));
            int firstMemoId = cursorTitle.getInt(cursorTitle.getColumnIndexOrThrow("_first_memo_id"));
        }

        cursorTitle.close();

        // Memo rows are read the same way, including each _done flag and parent title id.
        Cursor cursorMemo = mDb.query(
                "_memo_list",
                new String[]{
                        "_id",
                        "_content",
                        "_done",
                        "_next",
                        "_parent_title_id"
                },
                null,
                null,
                null,
                null,
                null
        );

        while (cursorMemo.moveToNext()) {
            int memoId = cursorMemo.getInt(cursorMemo.getColumnIndexOrThrow("_id"));
            String content = cursorMemo.getString(cursorMemo.getColumnIndexOrThrow("_content"));
            boolean opened;
            if (cursorMemo.getInt(cursorMemo.getColumnIndexOrThrow("_done")) == 1) {
                opened = true;
            } else {
                opened = false;
            }
            int nextId = cursorMemo.getInt(cursorMemo.getColumnIndexOrThrow("_next"));
            int parentTitleId = cursorMemo.getInt(cursorMemo.getColumnIndexOrThrow("_parent_title_id"));
        }

        cursorMemo.close();
    }
}
