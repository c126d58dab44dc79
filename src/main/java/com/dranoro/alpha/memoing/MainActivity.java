/*
 * Shows a navigation drawer of boards and, in the main container, a MainActivityFragment for the
 * chosen board. On start, the board to open comes from the launching intent or, failing that, from
 * the _setting table, and it is handed to the drawer's setUp. Picking a drawer item replaces the
 * content fragment, and that fragment's onAttach reports its title back through onSectionAttached
 * so restoreActionBar can show it. Menu and back-key actions are forwarded to the current content
 * fragment, and pausing asks the home-screen widgets to update.
 */
package com.dranoro.alpha.memoing;

import android.app.FragmentManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dranoro.alpha.memoing.appwidget.MemoAppWidgetProvider;
import com.dranoro.alpha.memoing.database.DbHelper;

public class MainActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Window in milliseconds within which a second back press closes the screen after the quit
     * hint was shown.
     */
    private static final int BACK_WAIT_MS = 2000;

    static final Object sDataLock = new Object();

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CharSequence mTitle;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    private Toolbar mToolbar;
    /**
     * Set only by onNavigationDrawerItemSelected, so it stays null until the drawer reports a
     * selection.
     */
    private MainActivityFragment mMainActivityFragment;
    /**
     * Time of the last quit hint; starting at 0 makes the first back press that nothing else
     * consumes show the hint.
     */
    private long mQuitHintTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // The id from loadSelectedBoardId tells the drawer which board to select first.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout),
                loadSelectedBoardId());

        mTitle = getTitle();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Returns the BOARD_ID extra when it is non-zero, else the stored _selected_title_id setting.
     * When no setting row exists yet, it inserts one holding 0 and returns 0, so a first launch
     * without an extra yields 0.
     */
    private long loadSelectedBoardId() {
        Intent intent = getIntent();
        long selectedBoardId = intent.getLongExtra("com.dranoro.alpha.memoing.MainActivity.BOARD_ID", 0);
        if (selectedBoardId == 0) {
            DbHelper dbHelper = DbHelper.getInstance(this);
            SQLiteDatabase db = dbHelper.getReadableDbInstance();
            Cursor cursor = db.query("_setting",
                    new String[] {"_value_long"},
                    "_key=?",
                    new String[] {"_selected_title_id"},
                    null, null, null);
            if (cursor.moveToNext()) {
                selectedBoardId = cursor.getLong(
                        cursor.getColumnIndexOrThrow("_value_long"));
            } else {
                // The row must exist because MainActivityFragment.saveSelectedBoardId only updates
                // it; without the row that update would store nothing.
                ContentValues cv = new ContentValues();
                cv.put("_key", "_selected_title_id");
                cv.put("_value_long", 0L);
                db.insert("_setting", null, cv);
            }
            cursor.close();
        }

        return selectedBoardId;
    }

    @Override
    protected void onPause() {
        // ウィジェットを更新する。
        Intent intent = new Intent(this, MemoAppWidgetProvider.class);
        // Uses the standard widget-update broadcast, addressed to MemoAppWidgetProvider and
        // listing the ids of all its placed widgets.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), MemoAppWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only show items in the action bar relevant to this screen
        // if the drawer is not showing. Otherwise, let the drawer
        // decide what to show in the action bar.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.main, menu);
            // restoreActionBar shows mTitle, which is the title last reported by an attached
            // content fragment.
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                // This case returns at once, so unlike the other items it skips
                // super.onOptionsItemSelected.
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(getText(R.string.version_info_title))
                        .setMessage(getText(R.string.version_info))
                        .setCancelable(true)
                        .create();
                alertDialog.show();
                mNavigationDrawerFragment.printMenuInfo();
                return result;
            case R.id.action_help_memo:
                alertDialog = new AlertDialog.Builder(this)
                        .setView(R.layout.dialog_help_memo)
                        .setCancelable(true)
                        .create();
                // A transparent window background leaves only the help layout's own drawing
                // visible.
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                alertDialog.show();
                break;
            case R.id.action_clipboard_all_memo:
                ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                // getAllContents yields an empty string when the current board has no memo list,
                // and the clip is then empty.
                CharSequence cs = mMainActivityFragment.getAllContents();
                ClipData cd = ClipData.newPlainText("text", cs);
                cm.setPrimaryClip(cd);

                SpannableStringBuilder snackbarText =
                        new SpannableStringBuilder(getText(R.string.snackbar_clipboard));
                // The span is set before the memo text is appended, so only the message prefix is
                // colored. For a 10-character message the span covers 0 to 10, and the copied text
                // after it keeps the default color.
                snackbarText.setSpan(new ForegroundColorSpan(0xFFC8DAA3), 0, snackbarText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                snackbarText.append(cs);
                Snackbar.make(getWindow().getDecorView(), snackbarText, Snackbar.LENGTH_SHORT).show();
                break;
            case R.id.action_clear_memo:
                // Memos are deleted only when the positive button is pressed; the negative button
                // and cancelling leave them intact.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.confirm_title_delete_all_memos)
                        .setMessage(R.string.confirm_msg_delete_all_memos)
                        .setCancelable(true)
                        .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton(R.string.confirm_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                mMainActivityFragment.clearAllMemos();
                            }
                        })
                        .create()
                        .show();
                break;
        }
        // Reached for every item except the version dialog, including ids the switch does not
        // list.
        mNavigationDrawerFragment.printMenuInfo();

        result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void onNavigationDrawerItemSelected(long titleId, String title) {
        // update the main content by replacing fragments
        mMainActivityFragment = MainActivityFragment.newInstance(titleId, title);
        // The framework FragmentManager is needed here, not the support one that holds the drawer,
        // because MainActivityFragment extends android.app.Fragment.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, mMainActivityFragment)
                .commit();
    }

    /**
     * Called from MainActivityFragment.onAttach with the board title; the title appears on the
     * next restoreActionBar.
     */
    public void onSectionAttached(String title) {
        mTitle = title;
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    public void onBackPressed() {
        // Back presses are consumed in order: first close the drawer, then let the content
        // fragment clear its focus or view state, and only then apply the two-press quit.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else if (mMainActivityFragment != null && mMainActivityFragment.returnToClearViewState()) {
            // nop.
        } else if (System.currentTimeMillis() > mQuitHintTime + BACK_WAIT_MS) {
            // After a hint at 10000 ms, a press at 11500 ms exits because 11500 is not past 12000,
            // while a press at 12500 ms shows the hint again and restarts the window.
            mQuitHintTime = System.currentTimeMillis();
            Toast.makeText(this, getText(R.string.back_key_quit_guide), Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }
}
