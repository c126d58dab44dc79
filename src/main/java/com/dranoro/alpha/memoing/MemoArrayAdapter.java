/*
 * Shows one title's memos in a list and keeps them in a SQLite chain. The title row in _title_list
 * holds the id of the first memo, each _memo_list row holds the id of the next one in _next, and 0
 * ends the chain. The adapter's ArrayList mirrors that order. Each change (create, edit, drag
 * reorder, delete and undo, done and undone) rewrites the affected _next links and the head id,
 * both in the database and in the in-memory Memo objects, then calls notifyDataSetChanged and in
 * most cases asks BackupManager for a backup. The view holder routes each row's drag, button and
 * focus events back into these methods by row position. The flipped and highlight fields tell
 * getView which row shows its edit side and which row flashes once.
 */
package com.dranoro.alpha.memoing;

import android.app.backup.BackupManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dranoro.alpha.memoing.data.Memo;
import com.dranoro.alpha.memoing.database.DbHelper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * doneMemo puts a memo after the last not-done memo, undoneMemo and createMemo put one at the top,
 * and a drag moves a memo only onto a row whose memo has the same done state.
 */
public class MemoArrayAdapter extends ArrayAdapter <Memo> {

    /**
     * Writable database from DbHelper, used for every query, insert, update and delete here.
     */
    private SQLiteDatabase mDb;
    private final long mParentTitleId;

    /**
     * Id of the first memo in the chain, kept equal to _first_memo_id of the title row; 0 means
     * the chain is empty, and it stays 0 until the posted loadAllMemos reads it.
     */
    private int mFirstMemoId;

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The same list handed to the ArrayAdapter superclass, so adding to or removing from it
     * changes what the adapter shows once notifyDataSetChanged is called; its order matches the
     * chain.
     */
    private ArrayList <Memo> mContent;

    private ClipboardManager mCm;
    private InputMethodManager mImm;

    /**
     * Index of the row showing its edit side, or -1 when none; there is one index, so only one row
     * is flipped at a time, and several change methods shift it so it keeps pointing at the same
     * memo when rows move.
     */
    private int mFlippedPos = -1;
    private int mHighlightPos = -1;
    /**
     * One-shot flags: getView plays the flip animation or the highlight flash on the next bind of
     * the matching row and then clears the flag, so later redraws don't replay it.
     */
    private boolean mFlippedDirty = false;
    private boolean mHighlightDirty = false;
    /**
     * dataChanged is called after changes written to the database so the backup service schedules
     * a backup.
     */
    private BackupManager mBm;

    public MemoArrayAdapter(Context context, int layoutResourceId, ArrayList <Memo> content,
                            long parentTitleId, DbHelper dbHelper) {
        super(context, layoutResourceId, content);
        mBm = new BackupManager(context);
        mImm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mCm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mContent = content;
        mDb = dbHelper.getWritableDbInstance();
        mParentTitleId = parentTitleId;
        // Handler() binds to the calling thread's looper, so the chain is read after the
        // constructor returns, on a later pass of that thread's message loop.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadAllMemos();
            }
        });
    }

    /**
     * Reads the head id from the title row, then follows _next from memo to memo with one query
     * each, appending in chain order. Example: head 7, memo 7 with _next 3 and memo 3 with _next 0
     * give the list [7, 3]. If the title row is not found, mFirstMemoId keeps its value and, at
     * its initial 0, no memo is read.
     */
    private void loadAllMemos() {
        String[] titleProjection = {"_first_memo_id"};
        String titleSelection = "_id=?";
        String[] titleSelectionArgs = {String.valueOf(mParentTitleId)};
        Cursor titleCursor = mDb.query("_title_list", titleProjection, titleSelection,
                                        titleSelectionArgs, null, null, null);
        if (titleCursor.moveToNext()) {
            mFirstMemoId = titleCursor.getInt(
                    titleCursor.getColumnIndexOrThrow("_first_memo_id"));
        }
        titleCursor.close();
        int nextMemoId = mFirstMemoId;
        while (nextMemoId != 0) {
            String[] projection = {
                    "_id",
                    "_content",
                    "_time",
                    "_done",
                    "_next",
                    "_parent_title_id"
            };
            String selection = "_id=?";
            String[] selectionArgs = {String.valueOf(nextMemoId)};
            Cursor memoCursor = mDb.query("_memo_list", projection, selection,
                    selectionArgs, null, null, null);
            if (memoCursor.moveToNext()) {

                int id = memoCursor.getInt(
                        memoCursor.getColumnIndexOrThrow("_id"));
                String content = memoCursor.getString(
                        memoCursor.getColumnIndexOrThrow("_content"));
                long createdTimeInMillis = memoCursor.getLong(
                        memoCursor.getColumnIndexOrThrow("_time"));
                boolean done = memoCursor.getInt(
                        memoCursor.getColumnIndexOrThrow("_done")) == 1;
                // Taking _next here advances the walk; the while test ends it at the memo whose
                // _next is 0.
                nextMemoId = memoCursor.getInt(
                        memoCursor.getColumnIndexOrThrow("_next"));
                int parentTitleId = memoCursor.getInt(
                        memoCursor.getColumnIndexOrThrow("_parent_title_id"));

                mContent.add(new Memo(id, content, createdTimeInMillis, done, nextMemoId, parentTitleId));
            }
            memoCursor.close();
        }
        // One refresh after the whole chain has been added.
        notifyDataSetChanged();
    }

    /**
     * Holds one recycled row's views and listeners. The listeners capture the holder rather than a
     * position and read pos when the event fires, so they act on whatever memo the row currently
     * shows.
     */
    private static class MemoViewHolder {
        public FrameLayout flMemoRow;
        public ViewSwitcher vsMemo;
        public TextView tvContent;
        public LinearLayout llEditMemo;
        public TextView tvTime;
        public EditText etEditMemo;
        public ImageButton ibDeleteMemo;
        public ImageButton ibClipboard;
        public ImageButton ibDone;
        public ImageButton ibUndone;
        public ImageView ivDoneStampViewMode;
        public ImageView ivDoneStampEditMode;
        public int pos; // Keeping track of the position helps the ViewHolder
                        // remember the connection to the Memo on View recycling.

        private Memo mHoldingMemo;
        /**
         * Both are captured when a drag enters this row and used by the half-height test while the
         * pointer moves inside it.
         */
        private int mHalfHeight;
        private boolean mThisMemoDone;
        /**
         * Static, so shared by every row: it holds the position of the last row that moved the
         * dragged memo, and when every row receives ACTION_DRAG_ENDED only that row triggers the
         * highlight.
         */
        private static int mLandingPos;

        public MemoViewHolder(final MemoArrayAdapter outer, View convertView, final ViewGroup parent) {
            flMemoRow = (FrameLayout) convertView.findViewById(R.id.flMemoRow);
            vsMemo = (ViewSwitcher) convertView.findViewById(R.id.vsMemo);
            tvContent = (TextView) convertView.findViewById(R.id.tvContent);
            llEditMemo = (LinearLayout) convertView.findViewById(R.id.llEditMemo);
            tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            etEditMemo = (EditText) convertView.findViewById(R.id.etEditMemo);
            ibDeleteMemo = (ImageButton) convertView.findViewById(R.id.ibDeleteMemo);
            ibClipboard = (ImageButton) convertView.findViewById(R.id.ibClipboard);
            ibDone = (ImageButton) convertView.findViewById(R.id.ibDone);
            ibUndone = (ImageButton) convertView.findViewById(R.id.ibUndone);
            ivDoneStampViewMode = (ImageView) convertView.findViewById(R.id.ivDoneStampViewMode);
            ivDoneStampEditMode = (ImageView) convertView.findViewById(R.id.ivDoneStampEditMode);

            // The edit field saves its text into the current memo whenever it loses focus.
            setFocusChangeListenerForEditMemo(outer);

            flMemoRow.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    // Every row receives STARTED and ENDED; returning true keeps the row receiving
                    // the later events, while actions not listed return false.
                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_LOCATION:
                            // The memo moves only onto a row whose memo has the same done state as
                            // the dragged one, so not-done and done memos are not mixed.
                            if (mHoldingMemo.getDone() == mThisMemoDone) {
                                int currHoldingPos = outer.mContent.indexOf(mHoldingMemo);
                                // The move happens once the pointer passes the middle of the row
                                // in the direction of travel: from position 2, the lower half of
                                // row 4 moves the memo to 4, and the upper half of row 1 moves it
                                // to 1. Each move changes currHoldingPos, so the next test
                                // compares against the new place.
                                if ((pos > currHoldingPos) && (event.getY() > mHalfHeight)
                                        || (pos < currHoldingPos) && (event.getY() < mHalfHeight)) {
                                    outer.updateMemoPosition(mHoldingMemo, pos);
                                    mLandingPos = pos;
                                }
                            }
                            break;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            mHalfHeight = flMemoRow.getHeight() / 2;
                            mThisMemoDone = outer.mContent.get(pos).getDone();
                            break;
                        case DragEvent.ACTION_DRAG_ENDED:
                            // mLandingPos is -1 if no move happened, so no row matches and nothing
                            // is highlighted or backed up; updateMemoPosition does not call the
                            // backup manager itself, so it is called here once per drag.
                            if (mLandingPos == pos) {
                                outer.mHighlightDirty = true;
                                outer.mHighlightPos = mLandingPos;
                                outer.notifyDataSetChanged();
                                outer.mBm.dataChanged();
                            }
                            break;
                        case DragEvent.ACTION_DRAG_STARTED:
                            // The Memo is passed as the drag's local state; the landing position
                            // is reset for this drag.
                            mHoldingMemo = (Memo) event.getLocalState();
                            mLandingPos = -1;
                            break;
                        case DragEvent.ACTION_DROP:
                        case DragEvent.ACTION_DRAG_EXITED:
                            break;
                        default:
                            return false;
                    }
                    return true;
                }
            });

            ibDeleteMemo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    outer.hideSoftKeyboard(view);
                    // The row may be rebound to another position before the delete or the undo.
                    final int deletedPos = pos;

                    // A focused edit is saved now and the focus listener detached, so the focus
                    // loss during the redraw after the delete does not save this text again under
                    // pos, which by then indexes another memo; the listener is put back after the
                    // delete runs.
                    if (etEditMemo.hasFocus()) {
                        etEditMemo.setOnFocusChangeListener(null);
                        String str = etEditMemo.getText().toString();
                        outer.editMemo(str, pos);
                        tvContent.setText(str);
                    }

                    // The delete is posted 200 ms later so the fade-out plays on the row before
                    // the list is redrawn without it.
                    Animation anim = AnimationUtils.loadAnimation(outer.mContext, R.anim.fade_out);
                    flMemoRow.startAnimation(anim);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // deleteMemo returns the removed Memo; the undo action gives it to
                            // reviveMemo, which reinserts it at the same position under a new id.
                            final Memo deletedMemo = outer.deleteMemo(deletedPos);

                            SpannableStringBuilder snackbarText
                                    = new SpannableStringBuilder(outer.mContext.getText(R.string.snackbar_text));
                            // Only the fixed prefix is colored: the span ends at the prefix length
                            // and SPAN_EXCLUSIVE_EXCLUSIVE keeps the appended memo text out of it.
                            snackbarText.setSpan(new ForegroundColorSpan(0xFFC8DAA3), 0, snackbarText.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            snackbarText.append(etEditMemo.getText());
                            Snackbar.make(parent, snackbarText, Snackbar.LENGTH_LONG)
                                    .setAction(R.string.snackbar_action, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            outer.reviveMemo(deletedMemo, deletedPos);
                                        }
                                    })
                                    .setActionTextColor(0xFFC8DAA3)
                                    .show();
                            setFocusChangeListenerForEditMemo(outer);
                        }
                    }, 200);
                }
            });

            // Copies the edit field's current text rather than the stored content, so unsaved
            // changes are included, and shows it after the colored prefix in a short snackbar
            // anchored on the button.
            ibClipboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    outer.hideSoftKeyboard(view);
                    Editable textOnEdit = etEditMemo.getText();
                    ClipData cd = ClipData.newPlainText("text", textOnEdit);
                    outer.mCm.setPrimaryClip(cd);
                    SpannableStringBuilder snackbarText
                            = new SpannableStringBuilder(outer.mContext.getText(R.string.snackbar_clipboard));
                    snackbarText.setSpan(new ForegroundColorSpan(0xFFC8DAA3), 0, snackbarText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    snackbarText.append(textOnEdit);
                    Snackbar.make(view, snackbarText, Snackbar.LENGTH_SHORT).show();
                }
            });

            ibDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    outer.hideSoftKeyboard(view);

                    if (etEditMemo.hasFocus()) {
                        etEditMemo.setOnFocusChangeListener(null);
                        String str = etEditMemo.getText().toString();
                        outer.editMemo(str, pos);
                        tvContent.setText(str);
                    }

                    // Slides down because doneMemo moves the memo below the not-done memos;
                    // clearAnimation on end detaches the animation from the row that getView will
                    // rebind.
                    Animation anim = AnimationUtils.loadAnimation(outer.mContext, R.anim.slide_out_to_bottom);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            flMemoRow.clearAnimation();
                        }
                    });
                    flMemoRow.startAnimation(anim);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The focus listener detached above is restored only after doneMemo
                            // has moved the memo.
                            outer.doneMemo(pos);
                            setFocusChangeListenerForEditMemo(outer);
                        }
                    }, 200);
                }
            });

            ibUndone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    outer.hideSoftKeyboard(view);

                    if (etEditMemo.hasFocus()) {
                        etEditMemo.setOnFocusChangeListener(null);
                        String str = etEditMemo.getText().toString();
                        outer.editMemo(str, pos);
                        tvContent.setText(str);
                    }

                    // Slides up because undoneMemo moves the memo to the top of the list.
                    Animation anim = AnimationUtils.loadAnimation(outer.mContext, R.anim.slide_out_to_top);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            flMemoRow.clearAnimation();
                        }
                    });
                    flMemoRow.startAnimation(anim);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            outer.undoneMemo(pos);
                            setFocusChangeListenerForEditMemo(outer);
                        }
                    }, 200);
                }
            });

            // The holder is stored on the row view so getView can fetch it when the view is
            // recycled.
            convertView.setTag(this);
        }

        /**
         * Installed once in the constructor and again after each delete, done or undone, which
         * detach it while they save the text themselves.
         */
        private void setFocusChangeListenerForEditMemo(final MemoArrayAdapter outer) {
            etEditMemo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // The text goes into the memo at pos and into the view-side text, so both
                    // sides of the row match after an edit.
                    if (!hasFocus) {
                        String str = etEditMemo.getText().toString();
                        outer.editMemo(str, pos);
                        tvContent.setText(str);
                    }
                }
            });
        }
    }

    /**
     * Binds one row: reuses or creates the holder, then sets the view or edit side, the one-time
     * flip animation and highlight flash, and the done styling from the memo at position.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final MemoViewHolder holder;

        if (convertView == null) {
            // Inflated without a parent view; the holder is built once per new view and then
            // reused.
            convertView = mInflater.inflate(R.layout.memo_row, null);
            holder = new MemoViewHolder(this, convertView, parent);
        } else {
            holder = (MemoViewHolder) convertView.getTag();
        }

        // Rows are recycled, so the position is rebound on every call. The button and drag
        // listeners read pos when the event fires. An edit still in the field is saved first,
        // into the memo the row showed until now.
        holder.etEditMemo.clearFocus();
        holder.pos = position;
        final Memo memo = mContent.get(position);
        holder.tvContent.setText(memo.getContent());

        // Only the row at mFlippedPos shows its edit side; every other row is reset to the view
        // side, since a recycled view may have shown the edit side before.
        if (mFlippedPos == position) {
            holder.llEditMemo.setVisibility(View.VISIBLE);
            holder.etEditMemo.setText(memo.getContent());
            holder.etEditMemo.clearFocus();
            holder.flMemoRow.setBackgroundResource(R.drawable.background_card_flipped);
            // The flip animation plays only on the first bind after setAsFlippedState or
            // deleteMemo set the flag.
            if (mFlippedDirty) {
                mFlippedDirty = false;
                holder.etEditMemo.startAnimation(
                        AnimationUtils.loadAnimation(mContext, R.anim.flip_grow_from_middle));
            }
            holder.vsMemo.setDisplayedChild(1);
            // The elapsed time is worked out only for the flipped row, on each bind.
            holder.tvTime.setText(getTimePassed(position));
        } else {
            holder.flMemoRow.setBackgroundResource(R.drawable.background_card);
            holder.llEditMemo.setVisibility(View.GONE);
            holder.vsMemo.setDisplayedChild(0);
            holder.flMemoRow.setActivated(false);
        }

        // The flash uses the animator drawable for the row's current side; setActivated(true)
        // starts it and the same holder is deactivated 500 ms later. Clearing the flag means only
        // one bind flashes even if the list redraws again.
        if (mHighlightDirty && (mHighlightPos == position)) {
            holder.flMemoRow.setBackgroundResource(
                    (mFlippedPos == position)
                            ? R.drawable.animator_card_flipped
                            : R.drawable.animator_card);
            holder.flMemoRow.setActivated(true);
            mHighlightDirty = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.flMemoRow.setActivated(false);
                }
            }, 500);
        }

        // Done memos show the stamp on both sides, offer undone instead of done and use gray text;
        // each branch sets all of these so a recycled row carries nothing over.
        if (memo.getDone()) {
            holder.ivDoneStampViewMode.setVisibility(View.VISIBLE);
            holder.ivDoneStampEditMode.setVisibility(View.VISIBLE);
            holder.ibDone.setVisibility(View.GONE);
            holder.ibUndone.setVisibility(View.VISIBLE);
            holder.tvContent.setTextColor(mContext.getResources().getColor(R.color.gray_text));
            holder.etEditMemo.setTextColor(mContext.getResources().getColor(R.color.gray_text));
        } else {
            holder.ivDoneStampViewMode.setVisibility(View.GONE);
            holder.ivDoneStampEditMode.setVisibility(View.GONE);
            holder.ibUndone.setVisibility(View.GONE);
            holder.ibDone.setVisibility(View.VISIBLE);
            holder.tvContent.setTextColor(mContext.getResources().getColor(R.color.normal_text));
            holder.etEditMemo.setTextColor(mContext.getResources().getColor(R.color.normal_text));
        }
        return convertView;
    }

    /**
     * Returns the time since the memo was created in the largest fitting unit, truncated, with the
     * unit string appended right after the number. A month here is 31536000 / 12 = 2628000 seconds
     * and a year 31536000 seconds. Example: 90000 s is at least 86400 and below 2628000, giving
     * 90000 / 86400 = 1 and days_ago; 5000000 s gives 5000000 / 2628000 = 1 and months_ago.
     */
    private String getTimePassed(int pos) {
        String ret;

        Calendar created = Calendar.getInstance();
        Calendar now = Calendar.getInstance();

        created.setTimeInMillis(mContent.get(pos).getCreatedTimeInMillis());
        // Whole seconds; a creation time ahead of now gives a negative value, which falls into the
        // just-now case.
        long difference = (now.getTimeInMillis() - created.getTimeInMillis()) / 1000L;

        if (difference < 60) {
            ret = mContext.getText(R.string.just_now).toString();
        } else if (difference < 3600) {
            ret = String.valueOf(difference / 60)
                    + mContext.getText(R.string.minutes_ago);
        } else if (difference < 86400) {
            ret = String.valueOf(difference / 3600)
                    + mContext.getText(R.string.hours_ago);
        } else if (difference < 31536000 / 12) {
            ret = String.valueOf(difference / 86400)
                    + mContext.getText(R.string.days_ago);
        } else if (difference < 31536000) {
            ret = String.valueOf(difference / (31536000 / 12))
                    + mContext.getText(R.string.months_ago);
        } else {
            ret = String.valueOf(difference / 31536000)
                    + mContext.getText(R.string.years_ago);
        }

        return ret;
    }

    /**
     * Adds a not-done memo at the top: the new row's _next is the old head, then the title row's
     * head becomes the new id. Example: chain 7 → 3 with new row id 9 becomes 9 → 7 → 3.
     */
    public void createMemo(String content) {
        long createdTimeInMillis = Calendar.getInstance().getTimeInMillis();

        ContentValues cv = new ContentValues();
        cv.put("_content", content);
        cv.put("_time", createdTimeInMillis);
        cv.put("_done", 0);
        cv.put("_next", mFirstMemoId);
        cv.put("_parent_title_id", mParentTitleId);
        // The row id from insert is narrowed to int, the type Memo ids and chain links use here.
        final int newMemoId = (int) mDb.insert("_memo_list", null, cv);

        Memo newMemo = new Memo(newMemoId, content, createdTimeInMillis, false, mFirstMemoId, mParentTitleId);
        mContent.add(0, newMemo);

        ContentValues cvFirst = new ContentValues();
        cvFirst.put("_first_memo_id", newMemoId);
        mDb.update("_title_list",
                   cvFirst,
                   "_id=?",
                   new String[] {String.valueOf(mParentTitleId)});

        mFirstMemoId = newMemoId;
        mHighlightDirty = true;
        mHighlightPos = 0;
        // Every row moves down one, so a flipped row at 2 is now at 3.
        if (mFlippedPos != -1) {
            ++mFlippedPos;
        }
        notifyDataSetChanged();
        mBm.dataChanged();
        printCount();
    }

    /**
     * Reinserts a deleted memo at its old position as a new row. Its _next comes from the memo
     * before pos, whose link now points at the memo that slid into pos, or from the head at pos 0;
     * then that previous memo, or the head, is pointed at the new id. Example: list A, B with B
     * deleted left A._next 0, so reviving at 1 gives the new row _next 0 and sets A._next to its
     * id.
     */
    private void reviveMemo(final Memo deletedMemo, int pos) {
        Memo prevMemo = null;
        if (pos > 0) {
            prevMemo = mContent.get(pos - 1);
            deletedMemo.setNext(prevMemo.getNext());
        } else {
            deletedMemo.setNext(mFirstMemoId);
        }

        ContentValues cv = new ContentValues();
        cv.put("_content", deletedMemo.getContent());
        cv.put("_time", deletedMemo.getCreatedTimeInMillis());
        cv.put("_done", deletedMemo.getDone() ? 1 : 0);
        cv.put("_next", deletedMemo.getNext());
        cv.put("_parent_title_id", mParentTitleId);
        // A new id is taken because deleteMemo removed the old row.
        int revivedMemoId = (int) mDb.insert("_memo_list", null, cv);

        deletedMemo.setId(revivedMemoId);
        mContent.add(pos, deletedMemo);

        if (pos > 0) {
            ContentValues cvNext = new ContentValues();
            cvNext.put("_next", revivedMemoId);
            mDb.update("_memo_list",
                       cvNext,
                       "_id=?",
                       new String[] {String.valueOf(prevMemo.getId())});
            prevMemo.setNext(revivedMemoId);
        } else {
            ContentValues cvFirst = new ContentValues();
            cvFirst.put("_first_memo_id", revivedMemoId);
            mDb.update("_title_list",
                       cvFirst,
                       "_id=?",
                       new String[] {String.valueOf(mParentTitleId)});
            mFirstMemoId = revivedMemoId;
        }

        mHighlightDirty = true;
        mHighlightPos = pos;
        notifyDataSetChanged();
        mBm.dataChanged();
        printCount();
    }

    private void printMemory() {
        for (Memo memo : mContent) {
        }
    }

    /**
     * Returns the adapter's live list, not a copy, so a caller's changes to it change the
     * adapter's data.
     */
    public ArrayList<Memo> readAllMemos() {
        return mContent;
    }

    public Memo getMemo(int pos) {
        return mContent.get(pos);
    }

    /**
     * Writes the new text to the row and to the in-memory memo; set puts back the same object.
     * Called on focus loss and before delete, done and undone, with the holder's pos.
     */
    private void editMemo(String content, int pos) {
        Memo memo = mContent.get(pos);
        String memoId = String.valueOf(memo.getId());

        ContentValues cv = new ContentValues();
        cv.put("_content", content);
        mDb.update("_memo_list",
                cv,
                "_id=?",
                new String[] {memoId});
        memo.setContent(content);
        mContent.set(pos, memo);
        notifyDataSetChanged();
        mBm.dataChanged();
        printCount();
    }

    /**
     * Moves a memo to toPos in three steps: unlink it by pointing its previous memo, or the head,
     * at its next; move it in the list; then link it in by taking the _next of the memo now before
     * it and pointing that memo at it, or by making it the head. Example: A → B → C with A moved
     * to 2: the head becomes B, the list is B, C, A, A takes C's _next 0 and C points at A, giving
     * B → C → A.
     */
    private void updateMemoPosition(Memo memo, int toPos) {
        if (memo != null) {
            int fromPos = mContent.indexOf(memo);
            int legacyNextMemoId = memo.getNext();
            if (fromPos > 0) {
                Memo prevMemo = mContent.get(fromPos - 1);
                String prevMemoId = String.valueOf(prevMemo.getId());
                ContentValues cv = new ContentValues();
                cv.put("_next", legacyNextMemoId);
                mDb.update("_memo_list", cv, "_id=?",
                        new String[] {prevMemoId});
                prevMemo.setNext(legacyNextMemoId);
            } else {
                ContentValues cv = new ContentValues();
                cv.put("_first_memo_id", legacyNextMemoId);
                mDb.update("_title_list",
                           cv,
                           "_id=?",
                           new String[] {String.valueOf(mParentTitleId)});
                mFirstMemoId = legacyNextMemoId;
            }
            mContent.remove(memo);
            mContent.add(toPos, memo);

            int memoId = memo.getId();
            // After the add, the memo before toPos still links to the memo that now follows the
            // moved one, so copying its _next gives the moved memo the right link.
            if (toPos > 0) {
                Memo toPosPrevMemo = mContent.get(toPos - 1);
                int toPosPrevMemoNextId = toPosPrevMemo.getNext();
                int toPosPrevMemoId = toPosPrevMemo.getId();

                ContentValues cv = new ContentValues();
                cv.put("_next", toPosPrevMemoNextId);
                mDb.update("_memo_list", cv, "_id=?",
                        new String[] {String.valueOf(memoId)});
                memo.setNext(toPosPrevMemoNextId);

                ContentValues cvNext = new ContentValues();
                cvNext.put("_next", memoId);
                mDb.update("_memo_list", cvNext, "_id=?",
                        new String[] {String.valueOf(toPosPrevMemoId)});
                toPosPrevMemo.setNext(memoId);

            } else {
                ContentValues cv = new ContentValues();
                cv.put("_next", mFirstMemoId);
                mDb.update("_memo_list", cv, "_id=?",
                        new String[] {String.valueOf(memoId)});
                memo.setNext(mFirstMemoId);

                ContentValues cvFirst = new ContentValues();
                cvFirst.put("_first_memo_id", memoId);
                mDb.update("_title_list",
                           cvFirst,
                           "_id=?",
                           new String[] {String.valueOf(mParentTitleId)});
                mFirstMemoId = memoId;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Unlinks the memo at pos by pointing its previous memo or the head at its next, deletes its
     * row and removes it from the list, then returns it for a possible undo. mFlippedDirty makes
     * the flipped row replay its animation on the next bind; when the list becomes empty the flip
     * state is cleared instead.
     */
    private Memo deleteMemo(int pos) {
        Memo memo = mContent.get(pos);
        int nextMemoId = memo.getNext();

        if (pos > 0) {
            Memo prevMemo = mContent.get(pos - 1);
            String prevMemoId = String.valueOf(prevMemo.getId());
            ContentValues cv = new ContentValues();
            cv.put("_next", nextMemoId);
            mDb.update("_memo_list", cv, "_id=?", new String[] {prevMemoId});
            prevMemo.setNext(nextMemoId);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("_first_memo_id", nextMemoId);
            mDb.update("_title_list",
                       cv,
                       "_id=?",
                       new String[] {String.valueOf(mParentTitleId)});
            mFirstMemoId = nextMemoId;
        }

        String memoId = String.valueOf(memo.getId());
        mDb.delete("_memo_list", "_id=?",
                new String[] {memoId});
        mContent.remove(pos);
        mFlippedDirty = true;
        if (mContent.size() == 0) {
            mFlippedDirty = false;
            mFlippedPos = -1;
        }
        notifyDataSetChanged();
        mBm.dataChanged();
        printCount();
        return memo;
    }

    /**
     * Marks the memo done and moves it right after the last not-done memo, so it becomes the first
     * of the done memos.
     */
    private void doneMemo(int pos) {
        Memo memo = mContent.remove(pos);        // Now mContent.size() == size of the list, NOT including
        int id = memo.getId();                   // the memo pulled out of it.

        ContentValues cv = new ContentValues();
        cv.put("_done", 1);
        mDb.update("_memo_list", cv, "_id=?",
                new String[] {String.valueOf(id)});
        memo.setDone(true);

        // Unlinking uses the list after the removal, so the memo before pos is still at pos - 1.
        int nextMemoId = memo.getNext();
        if (pos > 0) {
            Memo prevMemo = mContent.get(pos - 1);
            String prevMemoId = String.valueOf(prevMemo.getId());
            ContentValues cvNext = new ContentValues();
            cvNext.put("_next", nextMemoId);
            mDb.update("_memo_list", cvNext, "_id=?",
                    new String[] {prevMemoId});
            prevMemo.setNext(nextMemoId);
        } else {
            ContentValues cvFirst = new ContentValues();
            cvFirst.put("_first_memo_id", nextMemoId);
            mDb.update("_title_list",
                       cvFirst,
                       "_id=?",
                       new String[] {String.valueOf(mParentTitleId)});
            mFirstMemoId = nextMemoId;
        }

        // Find the last memo that is not done; the done memo is put right after it.
        Memo lastTodoMemo = null;
        // The scan starts at the top and stops at the first done memo; a not-done memo is the last
        // one if its _next is 0 or the memo after it in the list is done. A nonzero _next is taken
        // to mean an element exists at i + 1, since the list order matches the chain. Example: T1,
        // T2, T3, D1 with T2 done leaves T1, T3, D1, finds T3, and ends as T1, T3, T2, D1 with T3
        // linked to T2 and T2 to D1.
        for (int i = 0; i < mContent.size(); ++i) {
            Memo currMemo = mContent.get(i);
            if (currMemo.getDone()) {
                break;
            }
            int nextId = currMemo.getNext();
            if (nextId == 0) {
                lastTodoMemo = mContent.get(i);
            } else {
                Memo nextMemo = mContent.get(i + 1);
                if (nextMemo.getDone()) {
                    lastTodoMemo = mContent.get(i);
                    break;
                }
            }
        }
        // No not-done memo comes before the first done one, so the memo becomes the head, linked
        // to the head left after unlinking.
        if (lastTodoMemo == null) {
            ContentValues cvNext = new ContentValues();
            cvNext.put("_next", mFirstMemoId);
            mDb.update("_memo_list", cvNext, "_id=?",
                    new String[] {String.valueOf(id)});
            memo.setNext(mFirstMemoId);
            mContent.add(0, memo);
            mHighlightPos = 0;
        } else {
            ContentValues cvNext = new ContentValues();
            cvNext.put("_next", lastTodoMemo.getNext());
            mDb.update("_memo_list", cvNext, "_id=?",
                    new String[] {String.valueOf(id)});
            memo.setNext(lastTodoMemo.getNext());
            // mHighlightPos records where the memo landed; it drives both the flash and the
            // flipped-index update below.
            int lastTodoMemoPos = mContent.indexOf(lastTodoMemo);
            mContent.add(lastTodoMemoPos + 1, memo);
            mHighlightPos = lastTodoMemoPos + 1;
        }
        if (lastTodoMemo == null) {
            ContentValues cvFirst = new ContentValues();
            cvFirst.put("_first_memo_id", id);
            mDb.update("_title_list",
                       cvFirst,
                       "_id=?",
                       new String[] {String.valueOf(mParentTitleId)});
            mFirstMemoId = id;
        } else {
            ContentValues cvNext = new ContentValues();
            cvNext.put("_next", id);
            mDb.update("_memo_list", cvNext, "_id=?",
                    new String[] {String.valueOf(lastTodoMemo.getId())});
            lastTodoMemo.setNext(id);
        }

        // The memo moves from pos to mHighlightPos and the rows between move up by one. The
        // flipped index follows its memo.
        if (mFlippedPos == pos) {
            // In the example above, a flipped T2 at 1 goes to 2 and a flipped T3 at 2 goes to 1.
            mFlippedPos = mHighlightPos;
        } else if ((mFlippedPos > pos) && (mFlippedPos <= mHighlightPos)) {
            --mFlippedPos;
        }

        mHighlightDirty = true;
        notifyDataSetChanged();
        mBm.dataChanged();
        printCount();
    }

    /**
     * Marks the memo not done and moves it to the top of the list.
     */
    private void undoneMemo(int pos) {
        Memo memo = mContent.remove(pos);           // Now mContent.size() == size of the list, NOT including
        int id = memo.getId();                      // the memo pulled out of it.

        ContentValues cv = new ContentValues();
        cv.put("_done", 0);
        mDb.update("_memo_list", cv, "_id=?",
                new String[] {String.valueOf(id)});
        memo.setDone(false);

        if (pos > 0) {
            int nextMemoId = memo.getNext();
            Memo prevMemo = mContent.get(pos - 1);
            String prevMemoId = String.valueOf(prevMemo.getId());
            ContentValues cvNext = new ContentValues();
            cvNext.put("_next", nextMemoId);
            mDb.update("_memo_list", cvNext, "_id=?",
                    new String[] {prevMemoId});
            prevMemo.setNext(nextMemoId);
        } else {
            // At pos 0 the head changes only in memory, because the title row is overwritten with
            // this memo's id further down; mFirstMemoId is still needed to link the memo's _next
            // to the memo that followed it.
            mFirstMemoId = memo.getNext();
        }

        // Example: T1, D1, D2 with D2 undone leaves T1, D1 with D1._next 0, then D2 points at T1
        // and becomes the head: D2, T1, D1.
        ContentValues cvNext = new ContentValues();
        cvNext.put("_next", mFirstMemoId);
        mDb.update("_memo_list", cvNext, "_id=?",
                new String[] {String.valueOf(id)});
        memo.setNext(mFirstMemoId);

        mContent.add(0, memo);
        mHighlightPos = 0;

        ContentValues cvFirst = new ContentValues();
        cvFirst.put("_first_memo_id", id);
        mDb.update("_title_list",
                   cvFirst,
                   "_id=?",
                   new String[] {String.valueOf(mParentTitleId)});
        mFirstMemoId = id;

        mHighlightDirty = true;
        // The memo moves from pos to 0 and the rows above pos move down by one. The flipped index
        // follows its memo.
        if (mFlippedPos == pos) {
            mFlippedPos = 0;
        } else if ((mFlippedPos != -1) && (mFlippedPos < pos)) {
            // In that example a flipped T1 at 0 goes to 1.
            ++mFlippedPos;
        }
        notifyDataSetChanged();
        mBm.dataChanged();
        printCount();
    }

    /**
     * Flipping a row turns any other back, since there is one index; the flag animates it on the
     * next bind.
     */
    public void setAsFlippedState(int pos) {
        mFlippedPos = pos;
        mFlippedDirty = true;
        notifyDataSetChanged();
    }

    /**
     * Shows the keyboard only if the view took focus, with the cursor placed after the last
     * character of an EditText.
     */
    private void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            if (view instanceof EditText) {
                EditText et = (EditText) view;
                et.setSelection(et.getText().length());
            }
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Hides the keyboard of the window the given view belongs to.
     */
    private void hideSoftKeyboard(View view){
        mImm.hideSoftInputFromWindow (view.getWindowToken(), 0);
    }

    /**
     * Returns true only when a row was flipped, after turning it back and refreshing; otherwise
     * nothing changes.
     */
    public boolean returnToClearViewState() {
        boolean changed = false;
        if (mFlippedPos != -1) {
            mFlippedPos = -1;
            notifyDataSetChanged();
            changed = true;
        }
        return changed;
    }

    /**
     * Joins every memo's text in list order, each followed by a newline; an empty list gives an
     * empty builder.
     */
    public CharSequence getAllContents() {
        StringBuilder sb = new StringBuilder();
        for (Memo memo : mContent) {
            sb.append(memo.getContent()).append("\n");
        }
        return sb;
    }

    /**
     * Empties the chain by setting the head to 0 and deleting every row with this title's id, then
     * clears the list and the flip state.
     */
    public void clearAllMemos() {
        ContentValues cv = new ContentValues();
        cv.put("_first_memo_id", 0);
        mDb.update("_title_list",
                   cv,
                   "_id=?",
                   new String[] {String.valueOf(mParentTitleId)});
        mFirstMemoId = 0;
        mDb.delete("_memo_list", "_parent_title_id=?",
                   new String[]{String.valueOf(mParentTitleId)});
        mContent.clear();
        mFlippedDirty = false;
        mFlippedPos = -1;
        notifyDataSetChanged();
        mBm.dataChanged();
    }

    // Walks the memo chain stored in the database; the count is not used further.
    private void printCount() {

        String[] titleProjection = {"_first_memo_id"};
        String titleSelection = "_id=?";
        String[] titleSelectionArgs = {String.valueOf(mParentTitleId)};
        Cursor titleCursor = mDb.query("_title_list", titleProjection, titleSelection,
                                        titleSelectionArgs, null, null, null);
        int firstMemoId = 0;
        if (titleCursor.moveToNext()) {
            firstMemoId = titleCursor.getInt(
                titleCursor.getColumnIndexOrThrow("_first_memo_id"));
        }
        titleCursor.close();

        int count = 0;
        int legacyMemoId = 0;
        int nextMemoId = firstMemoId;
        int legacyCount = 0;
        // The walk stops at the end of the chain, at a memo whose _next is its own id, or when a
        // memo row is not found: then nextMemoId keeps its value, equals legacyMemoId, and the
        // next test fails.
        while ((nextMemoId != 0) && (legacyMemoId != nextMemoId)
                && (Math.abs(count - legacyCount) <= 1)) {
            legacyMemoId = nextMemoId;
            String[] projection = {
                    "_id",
                    "_next"
            };
            String selection = "_id=?";
            String[] selectionArgs = {String.valueOf(nextMemoId)};
            Cursor memoCursor = mDb.query("_memo_list", projection, selection,
                    selectionArgs, null, null, null);
            if (memoCursor.moveToNext()) {
                nextMemoId = memoCursor.getInt(
                    memoCursor.getColumnIndexOrThrow("_next"));
                legacyCount = count;
                ++count;
            }
            memoCursor.close();
        }
    }
}
