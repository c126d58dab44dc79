/*
 * Helpers shared by the Robolectric tests. resetDatabase drops DbHelper's static handles so each
 * test opens a new database, and start builds MainActivity with an optional board extra. idle and
 * settle move the paused main looper forward and draw frames so animations finish, and the row
 * helpers map list positions to on-screen views. insertMemo and chain work on each board's memo
 * list: _first_memo_id points at a memo, whose _next points on until it reaches 0.
 */
package com.dranoro.alpha.memoing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import com.dranoro.alpha.memoing.database.DbHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shared steps for the tests: a fresh database, frames for animations, and reads of the chains. */
public final class AppTestSupport {
    public static final String BOARD_ID = "com.dranoro.alpha.memoing.MainActivity.BOARD_ID";

    private AppTestSupport() {}

    /** DbHelper keeps its handles in static fields, which outlive each test's application. */
    public static void resetDatabase() throws Exception {
        // Fields are looked up by name, so renaming any of the three in DbHelper makes
        // getDeclaredField throw in every setUp.
        Field instance = DbHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((DbHelper) instance.get(null)).close();
        }
        // With all three cleared, the next getInstance call builds a helper for the current test's
        // application.
        for (String name : new String[] {"sInstance", "sReadableDb", "sWritableDb"}) {
            Field field = DbHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static SQLiteDatabase db() {
        return DbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDbInstance();
    }

    /**
     * Advances the main looper's clock by ms and runs each task that falls due in that time, such
     * as posted runnables.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Robolectric draws nothing by itself, and the drawer only slides while it is drawn. */
    public static void settle(Activity activity) {
        // 30 frames 50 ms apart give 1.5 s of simulated time for the slide to finish. The bitmap
        // only serves as a draw target.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            idle(50);
        }
    }

    public static ActivityController<MainActivity> start(long boardId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Board 0 means no board, so no extra is added.
        if (boardId != 0) {
            intent.putExtra(BOARD_ID, boardId);
        }
        // setup runs create, start, resume and visible, and the idle that follows runs what those
        // steps posted.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(100);
        return controller;
    }

    /** Opens the drawer the way a user does: the toolbar's home button. */
    public static void openDrawer(Activity activity) {
        // NavigationDrawerFragment hands the home item to its ActionBarDrawerToggle, which opens
        // the drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(activity);
    }

    public static View groupRow(ExpandableListView elv, int groupPos) {
        return row(elv, elv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPos)));
    }

    public static View childRow(ExpandableListView elv, int groupPos, int childPos) {
        return row(elv, elv.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(groupPos, childPos)));
    }

    /**
     * getChildAt counts only the rows on screen, so the first visible flat position is subtracted.
     * With first visible 2, flat position 5 is child 3. A row out of view gives null.
     */
    private static View row(ExpandableListView elv, int flatPos) {
        return elv.getChildAt(flatPos - elv.getFirstVisiblePosition());
    }

    /**
     * Goes through ExpandableListView's own click handling: a group row expands or collapses, and
     * a child row reaches the OnChildClickListener with the child's id.
     */
    public static void click(ExpandableListView elv, View row) {
        int flatPos = elv.getPositionForView(row);
        elv.performItemClick(row, flatPos, elv.getItemIdAtPosition(flatPos));
    }

    public static long boardId(String name) {
        return longFor("SELECT _id FROM _title_list WHERE _name=?", name);
    }

    public static long longFor(String sql, String... args) {
        Cursor c = db().rawQuery(sql, args);
        try {
            // A query with no row yields -1, so boardId returns -1 for an unknown name.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** Puts a memo at the head of the board's chain, as createMemo does. */
    public static long insertMemo(long boardId, String content, long time, boolean done) {
        ContentValues cv = new ContentValues();
        cv.put("_content", content);
        cv.put("_time", time);
        cv.put("_done", done ? 1 : 0);
        // The board's current head becomes the new memo's _next. With the chain a, inserting b
        // gives the chain b, a.
        cv.put("_next", longFor("SELECT _first_memo_id FROM _title_list WHERE _id=?",
                String.valueOf(boardId)));
        cv.put("_parent_title_id", boardId);
        long id = db().insert("_memo_list", null, cv);
        ContentValues head = new ContentValues();
        head.put("_first_memo_id", id);
        db().update("_title_list", head, "_id=?", new String[] {String.valueOf(boardId)});
        return id;
    }

    /** The board's memos in chain order, done ones marked with a trailing "*". */
    public static List<String> chain(long boardId) {
        List<String> memos = new ArrayList<>();
        long next = longFor("SELECT _first_memo_id FROM _title_list WHERE _id=?",
                String.valueOf(boardId));
        // A _next of 0 ends the walk, and a board whose head is 0 gives an empty list. For
        // example, the chain b, a with a done gives [b, a*].
        while (next != 0) {
            Cursor c = db().rawQuery("SELECT _content, _done, _next FROM _memo_list WHERE _id=?",
                    new String[] {String.valueOf(next)});
            c.moveToFirst();
            memos.add(c.getString(0) + (c.getInt(1) == 1 ? "*" : ""));
            next = c.getLong(2);
            c.close();
        }
        return memos;
    }
}
