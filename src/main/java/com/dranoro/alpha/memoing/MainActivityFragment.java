/*
 * Shows the memos of one board, identified by the id and title in its arguments. Board 0 gets an
 * empty layout and no adapter; any other board gets a list backed by MemoArrayAdapter, a new-memo
 * field with an add button, and an ad banner. Each time its view is created, it stores the board
 * id as the selected board in the _setting table. MainActivity drives it through
 * returnToClearViewState, getAllContents and clearAllMemos, which forward to the adapter when one
 * exists.
 */
package com.dranoro.alpha.memoing;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dranoro.alpha.memoing.data.Memo;
import com.dranoro.alpha.memoing.database.DbHelper;
import com.dranoro.alpha.memoing.widget.MemoListView;

import java.util.ArrayList;

public class MainActivityFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_TITLE_ID = "titleId";
    private static final String ARG_TITLE = "title";

    /**
     * Null for board 0 and before the view is created. returnToClearViewState, getAllContents,
     * clearAllMemos and onMemoRead check for this: with no adapter there is nothing to copy or clear.
     */
    MemoArrayAdapter mAdapter;
    DbHelper mDbHelper;
    /**
     * Writable database opened in onAttach, which runs before onCreateView, so saveSelectedBoardId
     * can use it there.
     */
    SQLiteDatabase mDb;
    int mListPositionToUpdate;
    /**
     * Field for a new memo; it stays null for board 0.
     */
    EditText mEtNewMemo;
    InputMethodManager mImm;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param titleId Parameter 1.
     * @param title Parameter 2.
     * @return A new instance of fragment MainActivityFragment.
     */
    public static MainActivityFragment newInstance(long titleId, String title) {
        // The board id and title are kept in the arguments Bundle so the framework can recreate
        // the fragment for the same board.
        MainActivityFragment fragment = new MainActivityFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_TITLE_ID, titleId);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // The board title is reported to MainActivity before any view exists, so restoreActionBar
        // can show it.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getString(ARG_TITLE));
        mDbHelper = DbHelper.getInstance(activity);
        mDb = mDbHelper.getWritableDbInstance();
        mImm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        long argTitleId = getArguments().getLong(ARG_TITLE_ID);
        // Runs for board 0 too, so an empty board is also remembered as selected; the update
        // changes only the row that MainActivity.loadSelectedBoardId makes sure exists.
        saveSelectedBoardId(argTitleId);

        View fragment;

        if (argTitleId == 0) {
            fragment = inflater.inflate(R.layout.fragment_main_empty, container, false);
        } else {
            fragment = inflater.inflate(R.layout.fragment_main, container, false);
        }
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        long argTitleId = getArguments().getLong(ARG_TITLE_ID);
        // For board 0 nothing is wired, and mAdapter and mEtNewMemo stay null; the public methods
        // below check for that.
        if (argTitleId == 0) {
            //nop.
        } else {
            final MemoListView lvMemo = (MemoListView)view.findViewById(R.id.lvMemo);
            mEtNewMemo = (EditText)view.findViewById(R.id.etNewMemo);
            final ImageButton ibAddMemo = (ImageButton)view.findViewById(R.id.ibAddMemo);
            final AdView adView = (AdView)view.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            // A default ad request is loaded into the banner of this layout.
            adView.loadAd(adRequest);

            // Adapter Objectを作成して、ListViewに設定
            mAdapter = new MemoArrayAdapter(getActivity(), R.layout.memo_row,
                    new ArrayList<Memo>(), argTitleId, mDbHelper);
            lvMemo.setAdapter(mAdapter);

            // The add button is shown, with a flip animation, only while the field has focus;
            // losing focus hides the button and the soft keyboard.
            mEtNewMemo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        ibAddMemo.setVisibility(View.VISIBLE);
                        ibAddMemo.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.flip_grow_from_middle));
                    } else {
                        ibAddMemo.setVisibility(View.GONE);
                        hideSoftKeyboard(v);
                    }
                }
            });

            ibAddMemo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field text is passed to createMemo as it is, even when empty, and the
                    // field is cleared afterwards.
                    String newMemo = mEtNewMemo.getText().toString();
                    mAdapter.createMemo(newMemo);
                    mEtNewMemo.setText("");
                }
            });

            // Lets focusable views inside the memo rows take focus instead of only the row as a
            // whole.
            lvMemo.setItemsCanFocus(true);
            lvMemo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap updates the tapped row's state in the adapter and takes focus from the
                    // new-memo field, which also hides the add button.
                    mAdapter.setAsFlippedState(position);

                    if (mEtNewMemo.hasFocus()) {
                        mEtNewMemo.clearFocus();
                        hideSoftKeyboard(view);
                    }
                }
            });
            lvMemo.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    boolean handledFlag = false;
                    // The long press is consumed only when the row has an flMemoRow frame;
                    // otherwise returning false leaves it to the list.
                    if (view != null) {
                        FrameLayout clickedView = (FrameLayout)view.findViewById(R.id.flMemoRow);
                        if (clickedView != null) {
                            // 編集モードを解除する
                            mAdapter.returnToClearViewState();
                            // 必要なければ、ソフトウェアキーボードを非表示にする。
                            hideSoftKeyboard(view);

                            // The drag carries an empty clip, and the Memo at this position
                            // travels as the drag's local state for drop handlers in this process.
                            ClipData dummyClip = ClipData.newPlainText("dummyClip", "");
                            view.startDrag(dummyClip, new MemoDragShadowBuilder(clickedView),
                                    mAdapter.getMemo(position), 0);
                            handledFlag = true;
                        }
                    }
                    return handledFlag;
                }
            });
        }
    }


    public void saveSelectedBoardId(long selectedBoardId) {
        ContentValues cv = new ContentValues();
        cv.put("_value_long", selectedBoardId);
        mDb.update("_setting", cv, "_key=?",
                new String[] {"_selected_title_id"});
    }


    /**
     * Returns true when the press was used: clearing focus from the field comes first, otherwise
     * the adapter decides. With neither a focused field nor an adapter, it returns false and
     * MainActivity moves on to its quit handling.
     */
    public boolean returnToClearViewState() {
        boolean handledFlag;
        if (mEtNewMemo != null && mEtNewMemo.hasFocus()) {
            mEtNewMemo.clearFocus();
            handledFlag = true;
        } else {
            if (mAdapter != null) {
                handledFlag = mAdapter.returnToClearViewState();
            } else {
                handledFlag = false;
            }
        }
        return handledFlag;
    }

    public CharSequence getAllContents() {
        return (mAdapter != null) ? mAdapter.getAllContents() : "";
    }

    public void clearAllMemos() {
        if (mAdapter != null) {
            mAdapter.clearAllMemos();
        }
    }

    /**
     * Reloads the board's memos through the adapter and does nothing for board 0.
     */
    public void onMemoRead() {
        if (mAdapter != null) {
            mAdapter.readAllMemos();
        }
    }

    private void hideSoftKeyboard(View view) {
        mImm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Drag shadow drawn from the row frame and held at its center.
     */
    private class MemoDragShadowBuilder extends View.DragShadowBuilder {
        public MemoDragShadowBuilder(View v)
        {
            super(v);
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint)
        {
            super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
            // このviewを指でタッチしたまま移動できるように、タッチポイントを中心点にさせる。
            shadowTouchPoint.set(getView().getWidth() / 2, getView().getHeight() / 2);
        }
    }
}
