/*
 * Supplies the rows of the widget's memo list. onGetViewFactory creates one MemoRemoteViewsFactory
 * per intent, which holds the widget id from its extras. On each onDataSetChanged the factory
 * reads the widget's board id from preferences, then walks the board's memos as a linked list: it
 * starts at _first_memo_id in _title_list and follows _next in _memo_list until it reaches 0.
 * getViewAt styles each memo by its done flag and attaches a fill-in intent carrying the board id
 * and the row position, which is merged into the provider's click template.
 */
package com.dranoro.alpha.memoing.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dranoro.alpha.memoing.R;
import com.dranoro.alpha.memoing.data.Memo;
import com.dranoro.alpha.memoing.database.DbHelper;

import java.util.ArrayList;

public class MemoRemoteViewsService extends RemoteViewsService {
    /**
     * Extra keys put into the intents built by the provider and by this factory.
     */
    public static final String SELECTED_BOARD_ID = "com.dranoro.alpha.memoing.MainActivity.BOARD_ID";
    public static final String SELECTED_MEMO_POSITION = "com.dranoro.alpha.memoing.MainActivity.MEMO_POSITION";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new MemoRemoteViewsFactory(this.getApplicationContext(),intent));
    }

    class MemoRemoteViewsFactory implements RemoteViewsFactory{
        private Context mContext;
        private int mAppWidgetId;
        private ArrayList<Memo> mContent = new ArrayList<>();
        private long mParentBoardId;
        private SQLiteDatabase mReadableDb;

        public MemoRemoteViewsFactory(Context context, Intent intent) {
            mContext = context;
            // Defaults to 0 when the extra is missing, which then selects the preference key with
            // suffix 0.
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            mReadableDb = DbHelper.getInstance(mContext).getReadableDbInstance();
        }

        @Override
        public void onCreate() {

        }

        @Override
        public void onDestroy() {

        }

        @Override
        public void onDataSetChanged() {
            // Read again on every refresh, so a board chosen in the configure screen shows on the
            // next data change.
            mParentBoardId = loadBoardId();
            try {
                loadAllMemos();
            }catch (NullPointerException e){
                mReadableDb = DbHelper.getInstance(mContext).getReadableDbInstance();
            }

        }

        private long loadBoardId(){
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            return (pref.getLong(MemoAppWidgetConfigure.PREF_PREFIX_BOARDID + mAppWidgetId, 0));
        }



        @Override
        public RemoteViews getViewAt(int pos) {
            RemoteViews remoteViews =
                    new RemoteViews(mContext.getPackageName(), R.layout.memo_row_widget);

            Memo memo = mContent.get(pos);
            int textColor,doneStampVisibility;
            if(memo.getDone()){
                textColor = mContext.getResources().getColor(R.color.gray_text);
            }else{
                textColor = mContext.getResources().getColor(R.color.normal_text);
            }
            if(memo.getDone()){
                doneStampVisibility = View.VISIBLE;
            }else{
                doneStampVisibility = View.GONE;
            }
            remoteViews.setTextColor(R.id.tvContentWidget,textColor);
            remoteViews.setViewVisibility(R.id.ivDoneStampViewModeWidget,doneStampVisibility);

            remoteViews.setTextViewText(R.id.tvContentWidget,memo.getContent());

            // The position sent is the index in mContent, which follows the board's linked-list
            // order, e.g. the second memo in the chain sends 1.
            Intent fillInIntent = new Intent();
            fillInIntent.putExtra(SELECTED_BOARD_ID,mParentBoardId);
            fillInIntent.putExtra(SELECTED_MEMO_POSITION,pos);
            remoteViews.setOnClickFillInIntent(R.id.tvContentWidget,fillInIntent);
            return remoteViews;
        }

        @Override
        public int getCount() {
            return mContent.size();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int i) {
            return mContent.get(i).getId();
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host use its default loading view.
            return null;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Board id 0 leaves the list empty. For a board whose _first_memo_id is 3, memo 3 with
         * _next 7 and memo 7 with _next 0, the loop adds memos 3 and 7 in that order and stops.
         */
        private void loadAllMemos()throws NullPointerException{
            mContent.clear();
            if(mParentBoardId!=0){
                int nextMemoId;
                Cursor boardCursor = mReadableDb.query(
                        "_title_list",new String[] {"_first_memo_id"},"_id=?",
                        new String[] {String.valueOf(mParentBoardId)},null,null,null
                );
                if(boardCursor.moveToNext()){
                    nextMemoId = boardCursor.getInt(boardCursor.getColumnIndexOrThrow("_first_memo_id"));
                }else{
                    nextMemoId = 0;
                }
                boardCursor.close();

                while (nextMemoId!=0){
                    String[] projection = new String[]{
                            "_id","_content","_time","_done","_next","_parent_title_id"
                    };
                    String selection = "_id=?";
                    String[] selectionArgs ={String.valueOf(nextMemoId)};
                    Cursor c = mReadableDb.query(
                            "_memo_list",projection,selection,selectionArgs,null,null,null
                    );
                    if(c.moveToNext()){
                        int memoId = c.getInt(c.getColumnIndexOrThrow("_id"));
                        String content = c.getString(c.getColumnIndexOrThrow("_content"));
                        long createdTimeInMillis = c.getLong(c.getColumnIndexOrThrow("_time"));
                        // The done flag is stored as an integer; only the value 1 counts as done.
                        boolean done = c.getInt(c.getColumnIndexOrThrow("_done"))==1;
                        nextMemoId = c.getInt(c.getColumnIndexOrThrow("_next"));
                        int parentTitleId = c.getInt(c.getColumnIndexOrThrow("_parent_title_id"));

                        mContent.add(new Memo(
                                memoId,content,createdTimeInMillis,done,nextMemoId,parentTitleId
                        ));
                    }
                    c.close();
                }
            }

        }
    }
}
