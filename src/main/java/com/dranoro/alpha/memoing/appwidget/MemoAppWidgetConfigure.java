/*
 * Lets the user choose which board one home-screen widget shows. onCreate reads the widget id and
 * the currently shown board id from the launching intent, then fills an expandable list of groups
 * and boards through WidgetExpandableListAdapter. A child click saves the chosen board id under a
 * per-widget preference key, broadcasts an update to every widget of MemoAppWidgetProvider, and
 * returns RESULT_OK with the widget id. The result is set to canceled first, so leaving without a
 * pick reports cancellation.
 */
package com.dranoro.alpha.memoing.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ExpandableListView;

import com.dranoro.alpha.memoing.R;

import java.util.ArrayList;

public class MemoAppWidgetConfigure extends AppCompatActivity {
    private int mAppWidgetId;
    /**
     * The widget id is appended to this prefix, e.g. widget 42 uses "board_id_42"; the provider
     * and the list factory read the same key, and onDeleted removes it.
     */
    public static final String PREF_PREFIX_BOARDID = "board_id_";



    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_configure);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Stays 0 when the intent has no extras, and the adapter then finds no matching board to
        // expand.
        long selectedBoardId = 0;
        if(extras!=null){
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
            );
            selectedBoardId = extras.getLong(MemoRemoteViewsService.SELECTED_BOARD_ID, 0);
        }
        // Set before any choice so that pressing back or closing the screen reports
        // RESULT_CANCELED to the host.
        setResult(RESULT_CANCELED,null);

        ExpandableListView elvMenuWidget;
        elvMenuWidget = (ExpandableListView)findViewById(R.id.elvMenuWidget);
        elvMenuWidget.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(
                    ExpandableListView expandableListView,
                    View view,
                    int groupPosition,
                    int childPosition,
                    long id) {

                // The adapter's getChildId returns the title id, so the clicked row's id is the
                // board id itself.
                long boardId = id;
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(getApplication());
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong(PREF_PREFIX_BOARDID + mAppWidgetId, boardId);
                // commit writes synchronously, so the value is stored before the update broadcast
                // below makes the provider read it.
                editor.commit();

                Intent updateIntent = new Intent(getApplication(), MemoAppWidgetProvider.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // Requests an update for all widgets of this provider, not only the one being
                // configured; each reads its own preference key.
                int[] ids = AppWidgetManager.getInstance(getApplication())
                        .getAppWidgetIds(new ComponentName(getApplication(), MemoAppWidgetProvider.class));
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(updateIntent);

                Intent resultIntent = new Intent();
                resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK,resultIntent);
                finish();

                return true;
            }
        });

        WidgetExpandableListAdapter welAdapter;
        welAdapter = new WidgetExpandableListAdapter(this,new ArrayList<>(),selectedBoardId);
        elvMenuWidget.setAdapter(welAdapter);

        // The return is -1 when no group holds the selected board, for example when
        // selectedBoardId is 0; the list then opens fully collapsed.
        int groupPosToExpand = welAdapter.getGroupPosHavingSelectedBoard();
        if(groupPosToExpand!=-1){
            elvMenuWidget.expandGroup(groupPosToExpand);
        }
    }
}
