/*
 * Robolectric tests drive MainActivity's memo board through its MemoListView, checking both what
 * the adapter shows and what chain(mToday) reports for the stored order. Tests that need memos
 * insert them before openToday, so the activity finds them when it starts. Helpers then tap rows,
 * press row buttons, dispatch drag events and advance the looper with idle between steps. Lists
 * are compared top to bottom, with done memos carrying a trailing "*".
 */
package com.dranoro.alpha.memoing;

import static com.dranoro.alpha.memoing.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dranoro.alpha.memoing.data.Memo;
import com.dranoro.alpha.memoing.widget.MemoListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemoBoardTest {
    /**
     * Id of the board titled "Today", looked up after each reset; every test writes to and reads
     * from this board.
     */
    private long mToday;
    private MainActivity mActivity;
    private MemoListView mList;

    @Before
    public void setUp() throws Exception {
        // The reset comes first so memos from an earlier test cannot leak into the orders and
        // counts asserted below.
        resetDatabase();
        start(0);
        mToday = boardId("Today");
    }

    /**
     * Called after memos are inserted, and again mid-test to check that an order survives a fresh
     * start of the activity.
     */
    private void openToday() {
        mActivity = start(mToday).get();
        mList = (MemoListView) mActivity.findViewById(R.id.lvMemo);
    }

    /** The list as shown, done memos marked with a trailing "*". */
    private List<String> shown() {
        List<String> memos = new ArrayList<>();
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            Memo memo = (Memo) mList.getAdapter().getItem(i);
            memos.add(memo.getContent() + (memo.getDone() ? "*" : ""));
        }
        return memos;
    }

    /**
     * Converts an adapter position into a child index, since the list's children cover only the
     * visible window: with first visible position 5, position 7 is child 2. Off-screen positions
     * give null, so callers scroll first, as tap does.
     */
    private View row(int pos) {
        return mList.getChildAt(pos - mList.getFirstVisiblePosition());
    }

    /** Each shown row's ViewSwitcher child: 1 for the row in edit mode. */
    private List<Integer> displayedChildren() {
        List<Integer> children = new ArrayList<>();
        for (int i = 0; i < mList.getChildCount(); i++) {
            children.add(((ViewSwitcher) mList.getChildAt(i).findViewById(R.id.vsMemo)).getDisplayedChild());
        }
        return children;
    }

    /**
     * setSelection brings the row on screen and the idle lets layout run so row(pos) finds it. The
     * row is looked up again after the click's idle, so the caller gets whatever child holds pos
     * after that layout pass.
     */
    private View tap(int pos) {
        mList.setSelection(pos);
        idle(50);
        mList.performItemClick(row(pos), pos, mList.getItemIdAtPosition(pos));
        idle(50);
        return row(pos);
    }

    /**
     * Tapping first reveals the row's edit-mode buttons; the longer 300 ms idle lets the list
     * change and any snackbar settle before the caller asserts.
     */
    private void clickAndWait(int pos, int buttonId) {
        tap(pos).findViewById(buttonId).performClick();
        idle(300);
    }

    /**
     * The snackbar is not inside mList, so its text is looked up from the window's decor view.
     */
    private CharSequence snackbarText() {
        return ((TextView) mActivity.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text)).getText();
    }

    /**
     * Dispatches the event straight to the list with the Memo as local state at x = 10, so no real
     * drag has to be started.
     */
    private void drag(int action, Memo memo, float y) {
        mList.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                .setLocalState(memo).setX(10).setY(y).build());
    }

    @Test
    public void addedMemosGoOnTop() {
        openToday();
        EditText newMemo = (EditText) mActivity.findViewById(R.id.etNewMemo);
        View add = mActivity.findViewById(R.id.ibAddMemo);
        // The add button stays hidden until the new-memo field has focus, so focus is requested
        // before any click.
        assertEquals(View.GONE, add.getVisibility());
        newMemo.requestFocus();
        assertEquals(View.VISIBLE, add.getVisibility());

        newMemo.setText("first");
        add.performClick();
        newMemo.setText("second");
        add.performClick();
        assertEquals("", newMemo.getText().toString());
        // "second" was added last yet is listed first: each new memo goes on top, in the adapter
        // and in the stored chain alike.
        assertEquals(Arrays.asList("second", "first"), shown());
        assertEquals(Arrays.asList("second", "first"), chain(mToday));
        assertTrue(shadowOf(new BackupManager(mActivity)).isDataChanged());
    }

    @Test
    public void tappingAMemoFlipsItToEditAndTheEditIsSavedOnFocusLoss() {
        // A creation time of now makes tvTime show the just_now text.
        insertMemo(mToday, "a", System.currentTimeMillis(), false);
        openToday();

        View row = tap(0);
        assertEquals(1, ((ViewSwitcher) row.findViewById(R.id.vsMemo)).getDisplayedChild());
        assertEquals(View.VISIBLE, row.findViewById(R.id.llEditMemo).getVisibility());
        assertEquals(mActivity.getString(R.string.just_now),
                ((TextView) row.findViewById(R.id.tvTime)).getText().toString());
        EditText edit = (EditText) row.findViewById(R.id.etEditMemo);
        assertEquals("a", edit.getText().toString());

        edit.requestFocus();
        edit.setText("a2");
        // No save button is pressed: moving focus away from etEditMemo is what commits "a2".
        mActivity.findViewById(R.id.etNewMemo).requestFocus();
        assertEquals(Arrays.asList("a2"), chain(mToday));
        assertEquals(Arrays.asList("a2"), shown());
    }

    @Test
    public void anEditInProgressIsSavedIntoItsOwnMemoWhenItsRowIsReused() {
        // Each insert lands on top, so going from m29 down to m0 leaves m0 first; thirty rows are
        // more than fit on screen, which forces row reuse while scrolling.
        for (int i = 29; i >= 0; i--) {
            insertMemo(mToday, "m" + i, 0, false);
        }
        openToday();
        EditText edit = (EditText) tap(0).findViewById(R.id.etEditMemo);
        edit.requestFocus();
        edit.setText("edited");

        // A finger's scroll: the rows that leave the screen are reused for the ones that come in.
        for (int i = 0; i < 20; i++) {
            mList.scrollListBy(100);
            idle(16);
        }
        // Only the first memo changes, which shows the text went to the memo being edited and not
        // to whichever memo its recycled row later showed.
        List<String> memos = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            memos.add(i == 0 ? "edited" : "m" + i);
        }
        assertEquals(memos, chain(mToday));
        assertEquals(memos, shown());
    }

    @Test
    public void deletedMemoComesBackInPlaceWithUndo() {
        insertMemo(mToday, "a", 0, false);
        insertMemo(mToday, "b", 0, false);
        insertMemo(mToday, "c", 0, false);
        openToday();

        // Position 1 is "b", the middle memo.
        clickAndWait(1, R.id.ibDeleteMemo);
        assertEquals(Arrays.asList("c", "a"), shown());
        assertEquals(Arrays.asList("c", "a"), chain(mToday));
        assertEquals(mActivity.getString(R.string.snackbar_text) + "b", snackbarText().toString());

        // The snackbar's action puts "b" back between "c" and "a", not on top.
        mActivity.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(Arrays.asList("c", "b", "a"), shown());
        assertEquals(Arrays.asList("c", "b", "a"), chain(mToday));
    }

    @Test
    public void copyPutsOneMemoOnTheClipboard() {
        insertMemo(mToday, "a", 0, false);
        insertMemo(mToday, "b", 0, false);
        openToday();

        // Position 1 holds "a", the older memo.
        tap(1).findViewById(R.id.ibClipboard).performClick();
        idle(50);
        ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("a", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(mActivity.getString(R.string.snackbar_clipboard) + "a", snackbarText().toString());
    }

    @Test
    public void doneMemosMoveAfterTheLastMemoNotDoneAndUndoneOnesToTheTop() {
        insertMemo(mToday, "a", 0, false);
        insertMemo(mToday, "b", 0, false);
        insertMemo(mToday, "c", 0, false);
        openToday();

        // Position 0 is "c"; once done it moves below "a", the last memo not done.
        clickAndWait(0, R.id.ibDone);
        assertEquals(Arrays.asList("b", "a", "c*"), shown());
        View done = row(2);
        // The memo keeps its edit mode in its new place.
        assertEquals(Arrays.asList(0, 0, 1), displayedChildren());
        assertEquals(View.VISIBLE, done.findViewById(R.id.ivDoneStampViewMode).getVisibility());
        assertEquals(mActivity.getResources().getColor(R.color.gray_text),
                ((TextView) done.findViewById(R.id.tvContent)).getCurrentTextColor());

        // "a" becomes done and lands right after "b", the last memo not done, so it sits ahead of
        // the already done "c*".
        clickAndWait(1, R.id.ibDone);
        assertEquals(Arrays.asList("b", "a*", "c*"), shown());
        // Undoing "c*" at position 2 sends it to the top, and its edit mode goes with it.
        clickAndWait(2, R.id.ibUndone);
        assertEquals(Arrays.asList("c", "b", "a*"), shown());
        assertEquals(Arrays.asList(1, 0, 0), displayedChildren());
        View undone = tap(0);
        // After undone, the edit-mode done stamp is hidden and the done button is offered again.
        assertEquals(View.GONE, undone.findViewById(R.id.ivDoneStampEditMode).getVisibility());
        assertEquals(View.VISIBLE, undone.findViewById(R.id.ibDone).getVisibility());

        assertEquals(Arrays.asList("c", "b", "a*"), chain(mToday));
        // A fresh start reads the same order, so the moves were stored and not only shown.
        openToday();
        assertEquals(Arrays.asList("c", "b", "a*"), shown());
    }

    @Test
    public void draggingReordersOnlyAmongMemosOfTheSameDoneState() {
        // "d" is done and inserted first, so it starts last, under c, b, a.
        insertMemo(mToday, "d", 0, true);
        insertMemo(mToday, "a", 0, false);
        insertMemo(mToday, "b", 0, false);
        insertMemo(mToday, "c", 0, false);
        openToday();
        // Two pixels inside the first row: the drop point used by both drags.
        float top = row(0).getTop() + 2;

        // Dragging done "d" toward the top leaves it last, because it may not pass memos that are
        // not done.
        Memo d = (Memo) mList.getAdapter().getItem(3);
        drag(DragEvent.ACTION_DRAG_STARTED, d, 0);
        drag(DragEvent.ACTION_DRAG_LOCATION, d, top);
        drag(DragEvent.ACTION_DRAG_ENDED, d, 0);
        assertEquals(Arrays.asList("c", "b", "a", "d*"), shown());

        // "a" is not done, so the same drag lifts it above "c" and "b".
        Memo a = (Memo) mList.getAdapter().getItem(2);
        drag(DragEvent.ACTION_DRAG_STARTED, a, 0);
        drag(DragEvent.ACTION_DRAG_LOCATION, a, top);
        drag(DragEvent.ACTION_DRAG_ENDED, a, 0);
        assertEquals(Arrays.asList("a", "c", "b", "d*"), shown());
        assertEquals(Arrays.asList("a", "c", "b", "d*"), chain(mToday));
        openToday();
        assertEquals(Arrays.asList("a", "c", "b", "d*"), shown());
    }

    /** Half a second of frames, 16 ms apart as on a device. */
    private static void frames() {
        // 30 frames of 16 ms add up to 480 ms of looper time.
        for (int i = 0; i < 30; i++) {
            idle(16);
        }
    }

    /** A tall screen, so that a middle lies between the two 200 px scroll zones. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void listScrollsWhileADragStaysNearAnEdge() {
        // Twenty memos give the list room to scroll both ways.
        for (int i = 0; i < 20; i++) {
            insertMemo(mToday, "m" + i, 0, false);
        }
        openToday();
        Memo memo = (Memo) mList.getAdapter().getItem(0);
        int height = mList.getHeight();
        // Frames wait for the clock instead of coming at once on each request.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));

        drag(DragEvent.ACTION_DRAG_STARTED, memo, 0);
        // 50 px above the bottom edge lies in the lower scroll zone, so the list marks scrolling
        // pending and the frames move it down.
        drag(DragEvent.ACTION_DRAG_LOCATION, memo, height - 50);
        assertTrue(mList.mScrollingDirty);
        frames();
        int scrolled = mList.getFirstVisiblePosition();
        assertTrue(scrolled > 0);

        // The middle of a tall list is outside both zones: scrolling stops and the first visible
        // position holds over the next frames.
        drag(DragEvent.ACTION_DRAG_LOCATION, memo, height / 2);
        assertFalse(mList.mScrollingDirty);
        frames();
        assertEquals(scrolled, mList.getFirstVisiblePosition());

        // 50 px from the top lies in the upper zone, so the list scrolls back up.
        drag(DragEvent.ACTION_DRAG_LOCATION, memo, 50);
        frames();
        assertTrue(mList.getFirstVisiblePosition() < scrolled);
        drag(DragEvent.ACTION_DRAG_ENDED, memo, 0);
        // Ending the drag clears the pending scroll.
        assertFalse(mList.mScrollingDirty);
    }

    @Test
    public void memoAgeTextAtEachBound() {
        // Seconds before now, each 30 s on either side of a bound, and the text it shows.
        long[] ages = {30, 90, 3570, 3630, 86370, 86430, 2627970, 2628030, 31535970, 31536030};
        // Counts are whole units rounded down: 3570 s is 59.5 minutes and shows "59" minutes,
        // while 3630 s is 60.5 minutes and shows "1" hour. The month bound sits between 2627970
        // and 2628030 s, so 31535970 s gives 11 months and 31536030 s gives 1 year.
        String[] counts = {"", "1", "59", "1", "23", "1", "30", "1", "11", "1"};
        int[] units = {R.string.just_now, R.string.minutes_ago, R.string.minutes_ago,
                R.string.hours_ago, R.string.hours_ago, R.string.days_ago, R.string.days_ago,
                R.string.months_ago, R.string.months_ago, R.string.years_ago};
        long now = System.currentTimeMillis();
        // Inserting in reverse leaves the memo with ages[i] at position i.
        for (int i = ages.length - 1; i >= 0; i--) {
            insertMemo(mToday, "m" + i, now - ages[i] * 1000, false);
        }
        openToday();
        for (int i = 0; i < ages.length; i++) {
            // tap scrolls each row into view before its tvTime is read.
            TextView time = (TextView) tap(i).findViewById(R.id.tvTime);
            assertEquals(counts[i] + mActivity.getString(units[i]), time.getText().toString());
        }
    }
}
