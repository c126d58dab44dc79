package com.dranoro.alpha.memoing;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ToggleButton;

import com.dranoro.alpha.memoing.data.Group;
import com.dranoro.alpha.memoing.database.DbHelper;

import java.util.ArrayList;

/**
 * The drawer: groups and their boards from NavigationExpandableListAdapter, a ToggleButton for
 * setting mode, and in setting mode a field to add a group. The board picked here, or renamed or
 * deleted while it is selected, is reported to the activity through NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(long titleId, String title);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private NavigationExpandableListAdapter mAdapter;
    /**
     * The board last reported through the callbacks. 0 means no board.
     */
    private long mSelectedBoardId;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home button reaches the drawer toggle through onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        final ToggleButton tbSetting = (ToggleButton) view.findViewById(R.id.tbSetting);
        final View llAddGroup = view.findViewById(R.id.llAddGroup);
        final EditText etNewGroup = (EditText) view.findViewById(R.id.etNewGroup);
        ExpandableListView elvMenu = (ExpandableListView) view.findViewById(R.id.elvMenu);

        mAdapter = new NavigationExpandableListAdapter(getActivity(), new ArrayList<Group>(),
                DbHelper.getInstance(getActivity()).getWritableDbInstance(), tbSetting);
        // No group yet means a first start.
        if (mAdapter.getGroupCount() == 0) {
            mAdapter.insertSample();
        }
        elvMenu.setAdapter(mAdapter);

        // The adapter clears the selected board when it is deleted, and flags a rename.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (mAdapter.isSelectedBoardNameChanged()
                        || mAdapter.getSelectedBoardId() != mSelectedBoardId) {
                    mAdapter.setSelectedBoardNameChanged(false);
                    selectBoard(mAdapter.getSelectedBoardId());
                }
            }
        });

        // Child 0 is the "new board" row, and in setting mode the rows are edited, not opened.
        elvMenu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                if (tbSetting.isChecked() || childPosition == 0) {
                    return false;
                }
                selectBoard(id);
                closeDrawer();
                return true;
            }
        });

        tbSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                llAddGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.ibAddGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.createGroup(etNewGroup.getText().toString());
                etNewGroup.setText("");
            }
        });
        return view;
    }

    /**
     * Joins the drawer to the action bar's home button and reports the starting board at once.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, long selectedBoardId) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rebinding the rows counts the selected board's badge again.
                mAdapter.notifyDataSetChanged();
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // The activity sets its action bar after this call, so the icon is synced afterwards.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        selectBoard(selectedBoardId);
    }

    /**
     * Board 0, or a board that no longer exists, is reported as 0 under the app's name.
     */
    private void selectBoard(long boardId) {
        String boardName = findBoardName(boardId);
        if (boardName == null) {
            boardId = 0;
            boardName = getString(R.string.app_name);
        }
        mSelectedBoardId = boardId;
        mAdapter.setSelectedBoardId(boardId);
        // Rebinding moves the checked row to the selected board.
        mAdapter.notifyDataSetChanged();
        mCallbacks.onNavigationDrawerItemSelected(boardId, boardName);
    }

    private String findBoardName(long boardId) {
        for (int groupPos = 0; groupPos < mAdapter.getGroupCount(); groupPos++) {
            for (int childPos = 1; childPos < mAdapter.getChildrenCount(groupPos); childPos++) {
                if (mAdapter.getChildId(groupPos, childPos) == boardId) {
                    return mAdapter.getChild(groupPos, childPos);
                }
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    public void printMenuInfo() {
        mAdapter.printAllInfo();
    }
}
