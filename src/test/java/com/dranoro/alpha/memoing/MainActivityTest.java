/*
 * Drive MainActivity the way a user does, through the toolbar, the drawer, the menu and the back
 * key, then check both the views and the SQLite tables behind them. Each test starts from an empty
 * database. Most first call start(0) so the sample groups and boards get seeded, look up a board
 * id by name, and then start again on that board. Drawer rows are reached through AppTestSupport's
 * row helpers. Setting-mode edits are committed by moving focus away and checked by querying the
 * tables.
 */
package com.dranoro.alpha.memoing;

import static com.dranoro.alpha.memoing.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Without this, DbHelper would keep the previous test's database handles and the first-start
     * seeding would not run again.
     */
    @Before
    public void setUp() throws Exception {
        resetDatabase();
    }

    private static ExpandableListView drawerList(MainActivity activity) {
        return (ExpandableListView) activity.findViewById(R.id.elvMenu);
    }

    private static CharSequence title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle();
    }

    /**
     * GravityCompat.START checks the drawer on the layout's start edge.
     */
    private static boolean drawerOpen(MainActivity activity) {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout))
                .isDrawerOpen(GravityCompat.START);
    }

    /**
     * DatabaseUtils.stringForQuery throws when the query returns no row, so this is used only for
     * rows that must exist.
     */
    private static String stringFor(String sql, String... args) {
        return DatabaseUtils.stringForQuery(db(), sql, args);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * After tbSetting's listener calls notifyDataSetChanged, settle draws the rebound rows, which
     * then show their edit fields.
     */
    private static void enterSettingMode(MainActivity activity) {
        openDrawer(activity);
        activity.findViewById(R.id.tbSetting).performClick();
        settle(activity);
    }

    /**
     * Searches the view tree depth first for a TextView, or a subclass such as EditText, whose
     * whole text equals the given string.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void firstStartSeedsTheSamplesAndShowsTheEmptyBoard() {
        MainActivity activity = start(0).get();
        Resources res = activity.getResources();

        assertNotNull(activity.findViewById(R.id.toolbar));
        // On a first start no board is selected, so NavigationDrawerFragment.selectBoard reports
        // board 0 under the app's name and no memo list exists.
        assertEquals(activity.getString(R.string.app_name), title(activity));
        assertNull(activity.findViewById(R.id.lvMemo));
        assertTrue(showsText(activity.findViewById(R.id.container),
                activity.getString(R.string.empty_board)));

        ExpandableListView elv = drawerList(activity);
        ExpandableListAdapter adapter = elv.getExpandableListAdapter();
        String[] groups = res.getStringArray(R.array.sample_groups);
        int[] boardArrays = {R.array.sample_boards1, R.array.sample_boards2,
                R.array.sample_boards3, R.array.sample_boards4};
        assertEquals(groups.length, adapter.getGroupCount());
        for (int g = 0; g < groups.length; g++) {
            assertEquals(groups[g], adapter.getGroup(g));
            String[] boards = res.getStringArray(boardArrays[g]);
            // Child 0 is the "new board" row.
            assertEquals(boards.length + 1, adapter.getChildrenCount(g));
            // Board b of the sample array sits at child b + 1, after the "new board" row.
            for (int b = 0; b < boards.length; b++) {
                assertEquals(boards[b], adapter.getChild(g, b + 1));
            }
        }
        // Of the seeded groups, only the first starts expanded.
        assertTrue(elv.isGroupExpanded(0));
        assertFalse(elv.isGroupExpanded(1));
        assertEquals(groups.length, longFor("SELECT COUNT(*) FROM _group_list"));
        assertEquals(0, longFor("SELECT _value_long FROM _setting WHERE _key=?", "_selected_title_id"));

        // A second start seeds nothing more.
        start(0);
        // Groups now exist, so the fragment's getGroupCount check skips insertSample and the count
        // stays the same.
        assertEquals(groups.length, longFor("SELECT COUNT(*) FROM _group_list"));
    }

    @Test
    public void startOpensTheBoardOfTheIntentElseTheSavedOne() {
        // Seeds the samples so boardId can find "Chores".
        start(0);
        long chores = boardId("Chores");

        MainActivity activity = start(chores).get();
        assertEquals("Chores", title(activity));
        assertNotNull(activity.findViewById(R.id.lvMemo));
        assertNotNull(activity.findViewById(R.id.adView));
        assertEquals(chores, longFor("SELECT _value_long FROM _setting WHERE _key=?", "_selected_title_id"));

        // With no extra, the board saved under _selected_title_id is opened again.
        assertEquals("Chores", title(start(0).get()));
    }

    @Test
    public void pickingABoardInTheDrawerOpensIt() {
        MainActivity activity = start(0).get();
        openDrawer(activity);
        assertTrue(drawerOpen(activity));
        ExpandableListView elv = drawerList(activity);

        // The "new board" row opens nothing outside setting mode.
        click(elv, childRow(elv, 0, 0));
        settle(activity);
        assertTrue(drawerOpen(activity));
        assertNull(activity.findViewById(R.id.lvMemo));

        // Child 2 of the first group is "This week", since child 1 is "Today".
        View row = childRow(elv, 0, 2);
        click(elv, row);
        settle(activity);
        // The child click listener calls selectBoard and then closeDrawer.
        assertFalse(drawerOpen(activity));
        assertEquals("This week", title(activity));
        assertNotNull(activity.findViewById(R.id.lvMemo));
        // Rebinding after selectBoard checks the row of the selected board.
        assertTrue(elv.isItemChecked(elv.getPositionForView(row)));
        assertEquals(boardId("This week"),
                longFor("SELECT _value_long FROM _setting WHERE _key=?", "_selected_title_id"));
    }

    @Test
    public void settingModeRenamesAddsAndDeletesGroups() {
        MainActivity activity = start(0).get();
        enterSettingMode(activity);
        ExpandableListView elv = drawerList(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llAddGroup).getVisibility());

        EditText name = (EditText) groupRow(elv, 0).findViewById(R.id.etEditGroupName);
        assertEquals("Work", name.getText().toString());
        long workId = longFor("SELECT _id FROM _group_list WHERE _name=?", "Work");
        // The rename is written only when the field loses focus, so focus is moved to etNewGroup
        // before the table is read.
        name.requestFocus();
        name.setText("Office");
        EditText newGroup = (EditText) activity.findViewById(R.id.etNewGroup);
        newGroup.requestFocus();
        assertEquals("Office", stringFor("SELECT _name FROM _group_list WHERE _id=?", String.valueOf(workId)));

        newGroup.setText("Travel");
        activity.findViewById(R.id.ibAddGroup).performClick();
        settle(activity);
        // A new group goes to the head of the list: it is shown first and stored as
        // _first_group_id.
        assertEquals("Travel", elv.getExpandableListAdapter().getGroup(0));
        long travelId = longFor("SELECT _id FROM _group_list WHERE _name=?", "Travel");
        assertEquals(travelId, longFor("SELECT _value_long FROM _setting WHERE _key=?", "_first_group_id"));
        // The new group gets a first board. A memo is put on it so the delete below can be seen to
        // reach the memos too.
        long travelBoard = longFor("SELECT _first_title_id FROM _group_list WHERE _id=?", String.valueOf(travelId));
        insertMemo(travelBoard, "passport", 0, false);

        groupRow(elv, 0).findViewById(R.id.ivDeleteGroup).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("Travel", elv.getExpandableListAdapter().getGroup(0));

        groupRow(elv, 0).findViewById(R.id.ivDeleteGroup).performClick();
        // Confirming removes the group, its boards and their memos, and the head moves back to
        // Work.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
        assertEquals("Office", elv.getExpandableListAdapter().getGroup(0));
        assertEquals(workId, longFor("SELECT _value_long FROM _setting WHERE _key=?", "_first_group_id"));
        assertEquals(0, longFor("SELECT COUNT(*) FROM _title_list WHERE _parent_group_id=?", String.valueOf(travelId)));
        assertEquals(0, longFor("SELECT COUNT(*) FROM _memo_list WHERE _parent_title_id=?", String.valueOf(travelBoard)));
    }

    @Test
    public void settingModeAddsABoardAndRenamesTheSelectedOne() {
        start(0);
        long today = boardId("Today");
        MainActivity activity = start(today).get();
        enterSettingMode(activity);
        ExpandableListView elv = drawerList(activity);

        View newRow = childRow(elv, 0, 0);
        EditText newBoard = (EditText) newRow.findViewById(R.id.etNewTitle);
        // The add icon is checked only after the field takes focus.
        newBoard.requestFocus();
        assertEquals(View.VISIBLE, newRow.findViewById(R.id.ivAddTitle).getVisibility());
        newBoard.setText("Errands");
        newRow.findViewById(R.id.ivAddTitle).performClick();
        settle(activity);
        // A new board goes to the head of its group, at child 1 just after the "new board" row,
        // and becomes _first_title_id.
        assertEquals("Errands", elv.getExpandableListAdapter().getChild(0, 1));
        assertEquals(boardId("Errands"), longFor("SELECT _first_title_id FROM _group_list WHERE _name=?", "Work"));

        // Adding Errands pushed Today from child 1 to child 2.
        EditText rename = (EditText) childRow(elv, 0, 2).findViewById(R.id.etEditTitleName);
        assertEquals("Today", rename.getText().toString());
        rename.requestFocus();
        rename.setText("Now");
        activity.findViewById(R.id.etNewGroup).requestFocus();
        assertEquals("Now", stringFor("SELECT _name FROM _title_list WHERE _id=?", String.valueOf(today)));

        // The rename of the selected board raises the adapter's name-changed flag. The fragment's
        // DataSetObserver then calls selectBoard again, which reports the new name to the title.
        activity.findViewById(R.id.tbSetting).performClick();
        activity.onBackPressed();
        settle(activity);
        assertEquals("Now", title(activity));
        assertNotNull(activity.findViewById(R.id.lvMemo));
    }

    @Test
    public void deletingTheSelectedBoardShowsTheEmptyLayout() {
        start(0);
        long today = boardId("Today");
        insertMemo(today, "milk", 0, false);
        MainActivity activity = start(today).get();
        enterSettingMode(activity);
        ExpandableListView elv = drawerList(activity);

        // Child 1 is Today, the board that is open.
        childRow(elv, 0, 1).findViewById(R.id.ivDeleteTitle).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);

        // The adapter clears the selected id, so the observer reports board 0 under the app's
        // name. The empty layout returns, and 0 is stored.
        assertNull(activity.findViewById(R.id.lvMemo));
        // The deleted head's successor, This week, becomes _first_title_id.
        assertEquals("This week", elv.getExpandableListAdapter().getChild(0, 1));
        assertEquals(boardId("This week"), longFor("SELECT _first_title_id FROM _group_list WHERE _name=?", "Work"));
        assertEquals(0, longFor("SELECT COUNT(*) FROM _title_list WHERE _id=?", String.valueOf(today)));
        assertEquals(0, longFor("SELECT COUNT(*) FROM _memo_list WHERE _parent_title_id=?", String.valueOf(today)));
        assertEquals(0, longFor("SELECT _value_long FROM _setting WHERE _key=?", "_selected_title_id"));
    }

    @Test
    public void expandAndCollapseAreStoredAndComeBack() {
        MainActivity activity = start(0).get();
        ExpandableListView elv = drawerList(activity);

        // Clicking group rows toggles them. Each state is written to _group_list._expanded and
        // read back on the next start.
        click(elv, groupRow(elv, 1));
        settle(activity);
        click(elv, groupRow(elv, 0));
        settle(activity);
        assertFalse(elv.isGroupExpanded(0));
        assertTrue(elv.isGroupExpanded(1));
        assertEquals(0, longFor("SELECT _expanded FROM _group_list WHERE _name=?", "Work"));
        assertEquals(1, longFor("SELECT _expanded FROM _group_list WHERE _name=?", "Home"));

        ExpandableListView again = drawerList(start(0).get());
        assertFalse(again.isGroupExpanded(0));
        assertTrue(again.isGroupExpanded(1));
    }

    @Test
    public void boardRowsCountTheirMemosNotDone() {
        start(0);
        long today = boardId("Today");
        long week = boardId("This week");
        // 100 open memos check that the badge caps at "99+".
        for (int i = 0; i < 100; i++) {
            insertMemo(week, "w" + i, 0, false);
        }
        // The done memo is not counted. The badge of 1 comes from the memo added through the UI
        // below.
        insertMemo(today, "done", 0, true);
        MainActivity activity = start(today).get();

        EditText newMemo = (EditText) activity.findViewById(R.id.etNewMemo);
        newMemo.requestFocus();
        newMemo.setText("new");
        activity.findViewById(R.id.ibAddMemo).performClick();
        openDrawer(activity);

        ExpandableListView elv = drawerList(activity);
        assertEquals("1", ((TextView) childRow(elv, 0, 1).findViewById(R.id.tvTitleBadge)).getText());
        assertEquals("99+", ((TextView) childRow(elv, 0, 2).findViewById(R.id.tvTitleBadge)).getText());
    }

    @Test
    public void menuShowsTheVersionAndHelpDialogs() {
        MainActivity activity = start(0).get();

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AlertDialog version = latestDialog();
        assertTrue(version.isShowing());
        assertTrue(showsText(version.getWindow().getDecorView(), activity.getString(R.string.version_info)));

        shadowOf(activity).clickMenuItem(R.id.action_help_memo);
        AlertDialog help = latestDialog();
        // Each menu item opens its own dialog instead of reusing the last one.
        assertNotSame(version, help);
        assertTrue(help.isShowing());
        assertTrue(showsText(help.getWindow().getDecorView(), activity.getString(R.string.help_memo)));
    }

    @Test
    public void menuCopiesAllMemosAndClearsThemOnlyAfterConfirming() {
        // On the empty board there is nothing to copy or clear.
        MainActivity empty = start(0).get();
        shadowOf(empty).clickMenuItem(R.id.action_clipboard_all_memo);
        ClipboardManager cm = (ClipboardManager) empty.getSystemService(Context.CLIPBOARD_SERVICE);
        // On the empty board, copying puts an empty text on the clipboard, and confirming the
        // clear is still accepted.
        assertEquals("", cm.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(empty).clickMenuItem(R.id.action_clear_memo);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        long today = boardId("Today");
        insertMemo(today, "a", 0, false);
        insertMemo(today, "b", 0, false);
        MainActivity activity = start(today).get();
        ListView lv = (ListView) activity.findViewById(R.id.lvMemo);

        shadowOf(activity).clickMenuItem(R.id.action_clipboard_all_memo);
        // b was inserted last and heads the chain, so the copy follows chain order, with a newline
        // after each memo.
        assertEquals("b\na\n", cm.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_clear_memo);
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, lv.getCount());

        shadowOf(activity).clickMenuItem(R.id.action_clear_memo);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets whatever the confirm posted run before the list count is read.
        idle(50);
        assertEquals(0, lv.getCount());
        assertTrue(chain(today).isEmpty());
        assertEquals(0, longFor("SELECT COUNT(*) FROM _memo_list WHERE _parent_title_id=?", String.valueOf(today)));
    }

    @Test
    public void backClosesTheDrawerThenLeavesEditingThenAsksBeforeQuitting() {
        start(0);
        long today = boardId("Today");
        insertMemo(today, "a", 0, false);
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        MainActivity activity = start(today).get();
        ListView lv = (ListView) activity.findViewById(R.id.lvMemo);
        EditText etNewMemo = (EditText) activity.findViewById(R.id.etNewMemo);
        View ibAddMemo = activity.findViewById(R.id.ibAddMemo);

        openDrawer(activity);
        activity.onBackPressed();
        settle(activity);
        assertFalse(drawerOpen(activity));

        // Tapping a memo row switches its ViewSwitcher to the edit child and shows the add button
        // once the new-memo field has focus.
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        idle(50);
        assertTrue(etNewMemo.requestFocus());
        assertEquals(View.VISIBLE, ibAddMemo.getVisibility());
        // The first back after closing the drawer only clears focus and hides the add button. The
        // tapped row stays in edit mode.
        activity.onBackPressed();
        idle(50);
        assertFalse(etNewMemo.hasFocus());
        assertEquals(View.GONE, ibAddMemo.getVisibility());
        assertEquals(1, ((ViewSwitcher) lv.getChildAt(0).findViewById(R.id.vsMemo)).getDisplayedChild());

        // The next back returns the row to its display child, still without a toast.
        activity.onBackPressed();
        idle(50);
        assertEquals(0, ((ViewSwitcher) lv.getChildAt(0).findViewById(R.id.vsMemo)).getDisplayedChild());
        assertNull(ShadowToast.getLatestToast());

        // The first back with nothing left to undo only shows the quit guide. Only the next one
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.back_key_quit_guide), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
