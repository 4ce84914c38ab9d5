/*
 * Hosts the navigation drawer's item list and wires it to the activity's DrawerLayout. setUp must
 * run before bus commands or lock changes arrive, since it stores the DrawerLayout and creates the
 * toggle that records open, closed and sliding states in AppState. While attached, the fragment is
 * registered on the event bus and answers open/close commands and state queries. Taps on list rows
 * close the drawer and post the selected item.
 */
package com.privolor.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.app.AppState;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.events.DrawerItemSelectedEvent;
import com.privolor.statistics.UserActions;
import com.privolor.logging.CrashReporter;
import com.privolor.ui.DrawerItem;
import com.privolor.ui.adapter.DrawerAdapter;
import com.privolor.utils.BusUtils;
import com.privolor.utils.FinishCallback;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class BaseFragmentDrawer extends Fragment {
    private static final String TAG = "FragmentDrawer";
    /**
     * True when the fragment was created without saved state, as set in onCreate.
     */
    private boolean mFromSavedInstanceState;
    private View mContainer;
    /**
     * Created in setUp; null until then.
     */
    public ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private RecyclerView mRecyclerDrawer;
    private boolean isDrawerSetup = false;
    private DrawerAdapter mAdapter;

    public DrawerAdapter getAdapter() {
        return mAdapter;
    }

    public static class DrawerStateEvent {
        public FinishCallback callback;
        public DrawerStateEvent(FinishCallback callback) {
            this.callback = callback;
        }
    }

    public enum DrawerCommand {
        OPEN, CLOSE ;
    }

    /**
     * Copies the settings string array resource into a new mutable list.
     */
    public List<String> getData() {
        List<String> list = new ArrayList<>();
        String[] data = getResources().getStringArray(R.array.settings_array);
        for (int i = 0; i < data.length; i++) {
            list.add(data[i]);
        }
        return list;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Bus errors are ignored so registration problems never break attach; onDetach unregisters
        // the same way.
        try {
            BusUtils.getBus().register(this);
        } catch (Exception e) {
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFromSavedInstanceState = savedInstanceState == null;
    }

    @Subscribe
    public void onDrawerCommand(DrawerCommand command) {
        if (command == DrawerCommand.CLOSE) {
            // CLOSE shuts the drawer without animation; any other command opens it animated. Both
            // need mDrawerLayout from setUp.
            mDrawerLayout.closeDrawer(Gravity.START, false);
        } else {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    @Subscribe
    public void onDrawerState(DrawerStateEvent e) {
        // A bus post returns no value, so the open state is handed back through the event's
        // callback.
        e.callback.finish(mDrawerLayout.isDrawerOpen(Gravity.START));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            BusUtils.getBus().unregister(this);
        } catch (Exception e) {
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        boolean isConsentRequired = GDPRHelper.isConsentRequired(getContext());
        mRecyclerDrawer = (RecyclerView) view.findViewById(R.id.drawerList);
        // The consent flag is read from the context each time the view is created and passed to
        // the adapter.
        mAdapter = new DrawerAdapter(getActivity(), DrawerItem.visibleItems, isConsentRequired);
        mRecyclerDrawer.setAdapter(mAdapter);
        mRecyclerDrawer.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Taps on rows close the drawer (animated) and send a DrawerItemSelectedEvent.
        mRecyclerDrawer.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), mRecyclerDrawer,
                new ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        CrashReporter.log(TAG, "onClick " + position);
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                        // Adapter positions are shifted down by one before posting, so position 1
                        // becomes item 0 and position 0 becomes -1.
                        BusUtils.getBus().post(new DrawerItemSelectedEvent(position - 1));
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                    }
                }));
        // A click listener makes the drawer view clickable, so taps on empty areas are consumed
        // instead of reaching views behind it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Turns raw touches on the RecyclerView into row taps and long presses by feeding them to a
     * GestureDetector.
     */
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector's onTouchEvent report the up event of a
                    // single tap, which onInterceptTouchEvent treats as a click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        // Long presses are reported from the detector's callback, with the row
                        // found under the press point.
                        clickListener.onLongClick(child, recycleView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // The detector is fed only when the touch lands on a row; onClick fires only when that
            // completes a single tap.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            // Never intercepts, so scrolling and the rows' own touch handling carry on normally.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

    }

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View v, int position);
    }

    public void setDrawerIndicatorEnabled(boolean isEnabled){
        // The toggle exists only after setUp, hence the null check.
        if(mDrawerToggle!=null){
            mDrawerToggle.setDrawerIndicatorEnabled(isEnabled);
        }
    }

    public void setLocked(boolean locked) {
        if (locked) {
            // LOCKED_CLOSED keeps the drawer shut and blocks swipe gestures; this needs setUp to
            // have run.
            mDrawerLayout.setDrawerLockMode(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Users of this fragment must call this method to set up the
     * navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(final FragmentActivity activity, int fragmentId, androidx.drawerlayout.widget.DrawerLayout drawerLayout, final Toolbar toolbar, View.OnClickListener toolbarNavigationClickListener, final boolean visible) {
        mContainer = activity.findViewById(fragmentId);
        mDrawerLayout = drawerLayout;


        // The toggle subclass mirrors drawer state into AppState and refreshes the options menu on
        // open and close.
        mDrawerToggle = new ActionBarDrawerToggle(
                activity,                    /* host Activity */
                drawerLayout,                    /* DrawerLayout object */
                toolbar,
                R.string.common_open_on_phone,  /* "open drawer" description for accessibility */
                R.string._new  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                activity.supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                AppState.getInstance().drawerState = AppState.DrawerState.Closed;
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isDrawerSetup) {
                    isDrawerSetup = true;
                }
                if (activity != null) {
                    activity.supportInvalidateOptionsMenu();
                    AppState.getInstance().drawerState = AppState.DrawerState.Opened;
                }
                // Every completed open posts an openDrawer user action.
                BusUtils.getBus().post(new UserActions.Action(UserActions.Action.Type.openDrawer));
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if(toolbar != null) {
                    // Fades the toolbar to half opacity as the drawer opens: offset 0 keeps alpha
                    // 1, 0.5 gives 0.75, fully open gives 0.5.
                    toolbar.setAlpha(1 - (slideOffset / 2));
                }
                // Sliding is replaced by Opened or Closed once the drawer settles.
                AppState.getInstance().drawerState = AppState.DrawerState.Sliding;
            }
        };


        // set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // Handles taps on the toolbar navigation icon while the drawer indicator is disabled.
        mDrawerToggle.setToolbarNavigationClickListener(toolbarNavigationClickListener);

        // Deferred to the layout's message queue, so syncState and the optional open run after the
        // DrawerLayout has restored its state. mContainer must be a drawer child of it for
        // openDrawer to work.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
                if (visible) {
                    mDrawerLayout.openDrawer(mContainer);
                }
            }
        });

    }
}
