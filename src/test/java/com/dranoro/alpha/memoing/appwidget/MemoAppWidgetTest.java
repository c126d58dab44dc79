/*
 * Robolectric tests for the home-screen widget, each creating a widget through the shadow
 * AppWidgetManager. A board is tied to a widget by writing PREF_PREFIX_BOARDID plus the widget id
 * into the default shared preferences. The tests then check the provider's layout, the rows that
 * MemoRemoteViewsService's factory builds, the MemoAppWidgetConfigure board picker and the cleanup
 * on deletion. setUp leaves "Today" with a done "a" under a not-done "b".
 */
package com.dranoro.alpha.memoing.appwidget;

import static com.dranoro.alpha.memoing.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.dranoro.alpha.memoing.MainActivity;
import com.dranoro.alpha.memoing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemoAppWidgetTest {
    private Application mApp;
    private AppWidgetManager mManager;
    private SharedPreferences mPref;
    private long mToday;

    @Before
    public void setUp() throws Exception {
        resetDatabase();
        mApp = RuntimeEnvironment.getApplication();
        mManager = AppWidgetManager.getInstance(mApp);
        mPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        start(0);
        mToday = boardId("Today");
        // "b" goes in after "a", so the widget rows read "b" then "a".
        insertMemo(mToday, "a", 0, true);
        insertMemo(mToday, "b", 0, false);
    }

    /**
     * Returns the new widget's id; no board preference exists for it yet.
     */
    private int placeWidget() {
        return shadowOf(mManager).createWidget(MemoAppWidgetProvider.class, R.layout.widget_main);
    }

    private RemoteViewsService.RemoteViewsFactory factory(int widgetId) {
        MemoRemoteViewsService service = Robolectric.setupService(MemoRemoteViewsService.class);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // onDataSetChanged is called as a host would before reading rows, so getCount and
        // getViewAt reflect the stored board.
        factory.onDataSetChanged();
        return factory;
    }

    @Test
    public void widgetShowsItsBoardAfterMainActivityPausesAndOpensIt() {
        int widgetId = placeWidget();
        View widget = shadowOf(mManager).getViewFor(widgetId);
        // With no board stored, the title is hidden, the empty view shows and the factory has no
        // rows.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.tvBoardTitleWidget).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.tvEmptyWidget).getVisibility());
        assertEquals(0, factory(widgetId).getCount());

        // The preference is written first; pausing MainActivity then refreshes the widget, so its
        // view is fetched again after the idle.
        mPref.edit().putLong(MemoAppWidgetConfigure.PREF_PREFIX_BOARDID + widgetId, mToday).commit();
        start(mToday).pause();
        idle(50);
        widget = shadowOf(mManager).getViewFor(widgetId);
        TextView title = (TextView) widget.findViewById(R.id.tvBoardTitleWidget);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Today", title.getText().toString());

        // The title opens MainActivity with the board's id as the BOARD_ID extra.
        title.performClick();
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(mToday, opened.getLongExtra(BOARD_ID, 0));

        // The settings button opens the picker with both the widget id and the current board.
        widget.findViewById(R.id.ibSettingWidget).performClick();
        Intent configure = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MemoAppWidgetConfigure.class.getName(), configure.getComponent().getClassName());
        assertEquals(widgetId, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(mToday, configure.getLongExtra(BOARD_ID, 0));
    }

    @Test
    public void widgetRowsFollowTheChainAndOpenTheBoard() throws Exception {
        int widgetId = placeWidget();
        mPref.edit().putLong(MemoAppWidgetConfigure.PREF_PREFIX_BOARDID + widgetId, mToday).commit();
        RemoteViewsService.RemoteViewsFactory factory = factory(widgetId);
        assertEquals(2, factory.getCount());

        // The host marks each row as a list item, which lets its fill-in intent join the
        // template that the provider set on the list.
        ListView list = (ListView) shadowOf(mManager).getViewFor(widgetId).findViewById(R.id.lvMemoWidget);
        final List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            RemoteViews.class.getMethod("addFlags", int.class).invoke(row, 2);
            rows.add(row.apply(mApp, list));
        }
        // A done row is drawn in gray with its stamp shown; a row not done uses the normal color
        // and hides the stamp.
        int normal = mApp.getResources().getColor(R.color.normal_text);
        int gray = mApp.getResources().getColor(R.color.gray_text);
        TextView first = (TextView) rows.get(0).findViewById(R.id.tvContentWidget);
        TextView second = (TextView) rows.get(1).findViewById(R.id.tvContentWidget);
        assertEquals("b", first.getText().toString());
        assertEquals(normal, first.getCurrentTextColor());
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.ivDoneStampViewModeWidget).getVisibility());
        assertEquals("a", second.getText().toString());
        assertEquals(gray, second.getCurrentTextColor());
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.ivDoneStampViewModeWidget).getVisibility());

        // The applied rows go into the real list through a plain adapter, and the root is measured
        // and laid out at 400 by 400, so the clicked row sits inside the list that carries the
        // provider's template.
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int pos) { return null; }
            @Override public long getItemId(int pos) { return pos; }
            @Override public View getView(int pos, View convertView, ViewGroup parent) { return rows.get(pos); }
        });
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 400);
        second.performClick();
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(mToday, opened.getLongExtra(BOARD_ID, 0));
    }

    @Test
    public void configureListsTheBoardsAndStoresThePickedOne() {
        // One memo on "Chores" gives its row the badge "1".
        long chores = boardId("Chores");
        insertMemo(chores, "x", 0, false);
        // The picker is opened for widget 7 with "Chores" preselected.
        Intent intent = new Intent(mApp, MemoAppWidgetConfigure.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
                .putExtra(BOARD_ID, chores);
        ActivityController<MemoAppWidgetConfigure> controller =
                Robolectric.buildActivity(MemoAppWidgetConfigure.class, intent).setup();
        idle(50);
        MemoAppWidgetConfigure activity = controller.get();
        ExpandableListView elv = (ExpandableListView) activity.findViewById(R.id.elvMenuWidget);
        // Group 0 is "Work" and stays collapsed, while group 1, holding "Chores", starts expanded
        // with that row checked.
        assertEquals("Work", elv.getExpandableListAdapter().getGroup(0));
        assertFalse(elv.isGroupExpanded(0));
        assertTrue(elv.isGroupExpanded(1));

        View choresRow = childRow(elv, 1, 0);
        assertEquals("Chores", ((TextView) choresRow.findViewById(R.id.tvTitleNameWidget)).getText());
        assertEquals("1", ((TextView) choresRow.findViewById(R.id.tvTitleBadgeWidget)).getText());
        assertTrue(elv.isItemChecked(elv.getPositionForView(choresRow)));

        // Picking "Family", the second child of group 1, stores its id under widget 7's key,
        // broadcasts an update and finishes with RESULT_OK and the widget id.
        click(elv, childRow(elv, 1, 1));
        long family = boardId("Family");
        assertEquals(family, mPref.getLong(MemoAppWidgetConfigure.PREF_PREFIX_BOARDID + 7, 0));
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE,
                shadowOf(mApp).getBroadcastIntents().get(0).getAction());
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(7, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        MemoAppWidgetConfigure backedOut = Robolectric.buildActivity(MemoAppWidgetConfigure.class,
                intent).setup().get();
        // A second picker left with back reports RESULT_CANCELED.
        backedOut.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backedOut).getResultCode());
    }

    @Test
    public void removingAWidgetDropsItsPreference() {
        int widgetId = placeWidget();
        mPref.edit().putLong(MemoAppWidgetConfigure.PREF_PREFIX_BOARDID + widgetId, mToday).commit();

        // The deleted broadcast goes straight to the provider, which removes that widget's board
        // key.
        mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(mApp, MemoAppWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        idle(50);
        assertFalse(mPref.contains(MemoAppWidgetConfigure.PREF_PREFIX_BOARDID + widgetId));
    }
}
