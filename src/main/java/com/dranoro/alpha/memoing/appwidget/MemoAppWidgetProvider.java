/*
 * Builds and refreshes the home-screen widget views. For each widget id, updateAppWidget wires a
 * list to MemoRemoteViewsService, sets a click template that opens MainActivity, looks up the
 * board name in _title_list using the board id saved by MemoAppWidgetConfigure, and makes the
 * title and settings button launch MainActivity and the configure screen. It then pushes the views
 * and tells the list to reload its data. onDeleted removes each deleted widget's preference key. A
 * readable database handle from DbHelper is kept in a field and re-fetched after a
 * NullPointerException.
 */
package com.dranoro.alpha.memoing.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.dranoro.alpha.memoing.MainActivity;
import com.dranoro.alpha.memoing.R;
import com.dranoro.alpha.memoing.database.DbHelper;

import java.util.Map;

public class MemoAppWidgetProvider extends AppWidgetProvider {
    /**
     * Obtained lazily on the first onUpdate and reused for later calls on this provider instance.
     */
    private SQLiteDatabase mReadableDb;


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if(mReadableDb == null){
            mReadableDb = DbHelper.getInstance(context).getReadableDbInstance();
        }
        for(int i=0; i<appWidgetIds.length;i++){
            int appWidgetId = appWidgetIds[i];
            // If one widget's update throws NullPointerException, the handle is re-fetched and
            // that widget keeps its old views until the next update.
            try {
                updateAppWidget(context,appWidgetManager,appWidgetId);
            }catch (NullPointerException e){
                mReadableDb = DbHelper.getInstance(context).getReadableDbInstance();
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void updateAppWidget(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId ) throws NullPointerException{

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget_main);

        //セットリモートアダプタ
        Intent svcIntent = new Intent(context,MemoRemoteViewsService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent matching ignores extras, so putting the intent's own URI form in its data makes
        // each widget id's service intent distinct and gives each widget its own factory.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.lvMemoWidget, svcIntent);
        remoteViews.setEmptyView(R.id.lvMemoWidget,R.id.tvEmptyWidget);

        //PendingIntentTemplate（リモートアダプタ内の個々アイテムのクリック対応
        Intent launchIntentTemplate = new Intent(context, MainActivity.class);
        launchIntentTemplate.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntentTemplate.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Every row's fill-in intent from the factory is merged into this template, adding the
        // board id and memo position.
        PendingIntent pendingIntentTemplate =
                PendingIntent.getActivity(context, 0, launchIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.lvMemoWidget, pendingIntentTemplate);

        //ボードタイトルのセット・クリック対応
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when the widget has never been configured or its key was removed.
        long parentBoardId = pref.getLong(MemoAppWidgetConfigure.PREF_PREFIX_BOARDID + appWidgetId,0);
        String boardName = new String();
        Cursor c = mReadableDb.query(
                "_title_list",new String[]{"_name"},"_id=?",new String[]{String.valueOf(parentBoardId)},
                null,null,null
        );
        // When no board row matches, for an unset key or a deleted board, the title is hidden and
        // the id reset to 0, so the title click and settings button carry 0.
        if(c.moveToNext()){
            boardName = c.getString(c.getColumnIndexOrThrow("_name"));
            remoteViews.setViewVisibility(R.id.tvBoardTitleWidget, View.VISIBLE);
        }else{
            remoteViews.setViewVisibility(R.id.tvBoardTitleWidget, View.INVISIBLE);
            parentBoardId = 0;
        }
        c.close();
        remoteViews.setTextViewText(R.id.tvBoardTitleWidget, boardName);

        Intent launchIntent = new Intent(context,MainActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        launchIntent.putExtra(MemoRemoteViewsService.SELECTED_BOARD_ID, parentBoardId);
        // All these PendingIntents use request code 0 and FLAG_UPDATE_CURRENT; adding the board id
        // to the data keeps intents for different boards from replacing one another's extras.
        launchIntent.setData(ContentUris.withAppendedId(Uri.EMPTY, parentBoardId));
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.tvBoardTitleWidget, pendingIntent);

        //設定ボタンクリック対応
        Intent launchConfigureIntent = new Intent(context,MemoAppWidgetConfigure.class);
        launchConfigureIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchConfigureIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        launchConfigureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        launchConfigureIntent.putExtra(MemoRemoteViewsService.SELECTED_BOARD_ID, parentBoardId);
        // Keyed on the widget id rather than the board id, so two widgets showing the same board
        // still open the configure screen with their own widget ids.
        launchConfigureIntent.setData(ContentUris.withAppendedId(Uri.EMPTY, appWidgetId));
        PendingIntent pendingConfigureIntent =
                PendingIntent.getActivity(context, 0, launchConfigureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ibSettingWidget,pendingConfigureIntent);

        //ウィジェットのアップデート
        appWidgetManager.updateAppWidget(appWidgetId,remoteViews);
        // Makes the factory run onDataSetChanged, which re-reads the board id and reloads the memo
        // rows.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,R.id.lvMemoWidget);
    }


    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }


    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Removes the stored board id for each deleted widget; apply writes in the background.
        for(int i=0;i<appWidgetIds.length; i++){
            int appWidgetId = appWidgetIds[i];
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(MemoAppWidgetConfigure.PREF_PREFIX_BOARDID + appWidgetId).apply();
        }
    }

    private void printAllPref(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String,?> map = pref.getAll();
        for (Map.Entry<String,?> entry:map.entrySet()){
        }
    }
}
