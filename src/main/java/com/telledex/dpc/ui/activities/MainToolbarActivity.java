/*
 * Shows the app's main screen: a toolbar with a settings menu, a navigation drawer and a
 * swipe-to-refresh content frame that holds one fragment at a time. Fragment switching goes
 * through showFragment, called from drawer selections, options-menu items, the compliance banner
 * click, changeFragment requests and the FRAGMENT_TO_OPEN intent extra on a fresh start. The
 * drawer listener only records the chosen item and closes the drawer, while onDrawerItemSelected
 * maps item ids to fragments. Pulling down triggers an instant job poll and the current fragment's
 * swipe-down action. onResume and onPause keep the application's visibility flag in step with this
 * screen.
 */
package com.telledex.dpc.ui.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;

import com.telledex.dpc.R;
import com.telledex.dpc.common.DebugMenuHelper;
import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.Util;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.main.TelledexDPCApplication;
import com.telledex.dpc.ui.fragments.AboutFragment;
import com.telledex.dpc.ui.fragments.BackgroundLocationExplainerFragment;
import com.telledex.dpc.ui.fragments.ComplianceListFragment;
import com.telledex.dpc.ui.fragments.ComplianceOverviewFragment;
import com.telledex.dpc.ui.fragments.InformationFragment;
import com.telledex.dpc.ui.fragments.LicensingFragment;
import com.telledex.dpc.ui.fragments.NavigationHelperFragment;
import com.telledex.dpc.ui.fragments.ShowLogfileFragment;
import com.telledex.dpc.ui.fragments.SwipeDownAwareFragment;
import com.telledex.dpc.util.ComplianceUtil;
import com.google.android.material.navigation.NavigationView;

/**
 * The Main Toolbar Activity is the main ui of the application.
 * It contains the toolbar, the nav drawer menu and the content area, which holds the inner fragment.
 */
public class MainToolbarActivity extends FragmentHolderActivityWithUpArrow
        implements FragmentHolderActivity.IFragmentChangeRequestListener, MenuProvider {

    /**
     * Intent extra key read in onCreate on a fresh start; its value chooses which fragment is
     * stacked on top of the compliance overview.
     */
    public static final String FRAGMENT_TO_OPEN = "FRAGMENT_TO_OPEN";
    /**
     * Accepted values for FRAGMENT_TO_OPEN; a missing extra or any other value opens only the
     * compliance overview.
     */
    public static final String FRAGMENT_TO_OPEN_COMPLIANCE = "FRAGMENT_TO_OPEN_COMPLIANCE";
    public static final String FRAGMENT_TO_OPEN_BACKGROUND_LOCATION_EXPLAINER = "FRAGMENT_TO_OPEN_BACKGROUND_LOCATION_EXPLAINER";
    public static final String FRAGMENT_BUNDLE_REFRESH_ON_CREATION = "FRAGMENT_BUNDLE_REFRESH_ON_CREATION";
    public static final String FRAGMENT_BUNDLE = "FRAGMENT_BUNDLE";
    private NavigationView navigationView;
    /**
     * Passed to DebugMenuHelper when a menu item is not mapped by this activity.
     */
    private Button buttonDebugIndicator;


    /**
     * Runs on each swipe-down: asks the application for an instant job poll, then runs the
     * swipe-down action of the fragment in content_frame if it is a SwipeDownAwareFragment; other
     * fragments get only the poll.
     */
    private void getOnRefreshListener() {
        ((TelledexDPCApplication) getApplicationContext()).TriggerInstantGetJobPolling();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null) {
            if (fragment instanceof SwipeDownAwareFragment) {
                ((SwipeDownAwareFragment) fragment).RunSwipeDownAction();
            }
        }
        // The spinner is cleared right after the actions are started; without this it would keep
        // showing after the pull.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Opens the compliance list fragment if the last known compliance state
     * is a non-compliant one.
     *
     * @param view The view which was clicked on.
     */
    @SuppressWarnings("unused")
    public void OnClickShowComplianceList(View view) {
        PreferencesUtil prefs = new PreferencesUtil(getApplicationContext());
        String lastComplianceState = prefs.get("COMPLIANCE_LAST_COMPLIANCE_STATE");

        // Only a stored non-compliant state opens the list; for example a stored "COMPLIANT"
        // returns here without any navigation, while any other state name reaches showFragment.
        if (lastComplianceState.equals(ComplianceUtil.ComplianceState.COMPLIANT.name()) ||
                lastComplianceState.equals(ComplianceUtil.ComplianceState.INDETERMINABLE.name()) ||
                lastComplianceState.equals(ComplianceUtil.ComplianceState.UNKNOWN.name()) ||
                lastComplianceState.isEmpty()) {
            return;
        }
        showFragment(ComplianceListFragment.class.getName());
    }

    @Override
    public void changeFragment(Fragment fragment) {
        // The fragment's class name is used as its name, and the given instance is shown instead
        // of a new one.
        showFragment(fragment.getClass().getName(), fragment, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        Util.applyEdgeToEdge(this, R.id.toolbar_layout, R.id.content_layout);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar_layout);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.showOverflowMenu();

        LinearLayout toolbar_inner = findViewById(R.id.toolbar_layout_inner);
        ViewGroup.MarginLayoutParams innerToolbarParams = (ViewGroup.MarginLayoutParams) toolbar_inner.getLayoutParams();
        // Distance from the left edge must be 0.
        innerToolbarParams.setMarginStart(0);
        toolbar_inner.setLayoutParams(innerToolbarParams);

        // Registers this activity as the options-menu provider, so onCreateMenu and
        // onMenuItemSelected handle the toolbar menu.
        addMenuProvider(this);
        initializeDrawer();

        // Set up the nav drawer to open when the actionbar up-indicator is selected.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        navigationView = this.findViewById(R.id.nav_view);
        // The listener does not open a fragment; it checks the item, closes the drawer and records
        // the item in the inherited mSelectedDrawerItem. Every item except the compliance overview
        // also turns the drawer indicator off.
        navigationView.setNavigationItemSelectedListener(
                mSelectedDrawerItem -> {
                    if (mSelectedDrawerItem.getItemId() != R.id.drawer_menu_compliance_overview_fragment) {
                        setDrawerIndicatorEnabled(false, false);
                    }

                    mSelectedDrawerItem.setChecked(true);

                    // Close the navigation drawer when an item is selected.
                    mDrawerLayout.closeDrawers();
                    this.mSelectedDrawerItem = mSelectedDrawerItem;
                    return true;
                });
        mSwipeRefreshLayout = findViewById(R.id.swiperefresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this::getOnRefreshListener);
        // Fragments are opened only on a fresh start; after recreation the saved fragment state is
        // kept and only the swipe-down setting is toggled.
        if (savedInstanceState == null) {
            String fragment_to_open = getIntent().getStringExtra(FRAGMENT_TO_OPEN);
            if (fragment_to_open != null && fragment_to_open.equals(FRAGMENT_TO_OPEN_COMPLIANCE)) {
                // The overview is shown first so the requested fragment sits on top of it; the
                // list and the explainer also get FRAGMENT_BUNDLE_REFRESH_ON_CREATION as third
                // argument.
                showFragment(ComplianceOverviewFragment.class.getName());
                showFragment(ComplianceListFragment.class.getName(), null, FRAGMENT_BUNDLE_REFRESH_ON_CREATION);
            } else if (fragment_to_open != null && fragment_to_open.equals(FRAGMENT_TO_OPEN_BACKGROUND_LOCATION_EXPLAINER)) {
                showFragment(ComplianceOverviewFragment.class.getName());
                showFragment(BackgroundLocationExplainerFragment.class.getName(), null, FRAGMENT_BUNDLE_REFRESH_ON_CREATION);
            } else {
                showFragment(ComplianceOverviewFragment.class.getName());
            }
        } else {
            toggleSwipeDownActivated();
        }
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        // Inflates the settings menu, then lets DebugMenuHelper append its debug entries to the
        // same menu.
        menuInflater.inflate(R.menu.maintoolbar_settings, menu);

        DebugMenuHelper.AddDebugMenu(menu, menuInflater);
    }

    @Override
    public boolean onDrawerItemSelected(MenuItem item) {
        // Maps the two drawer entries to their fragments; any other id returns false so the caller
        // knows it was not handled.
        int itemId = item.getItemId();
        if (itemId == R.id.drawer_menu_info_fragment) {
            return showFragment(InformationFragment.class.getName());

        } else if (itemId == R.id.drawer_menu_compliance_overview_fragment) {
            return showFragment(ComplianceOverviewFragment.class.getName());

        } else {
            return false;
        }
    }

    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        // The drawer toggle gets the first chance at every item, so its handling wins over the
        // mappings below.
        if (mDrawerToggle.onOptionsItemSelected(menuItem)) {
            return true;
        }

        // Handle action bar item clicks here.
        int itemId = menuItem.getItemId();
        boolean foundMapping = true;
        if (itemId == R.id.menuitem_logging) {
            foundMapping = showFragment(ShowLogfileFragment.class.getName());
        } else if (itemId == R.id.about_view_menu_item) {
            foundMapping = showFragment(AboutFragment.class.getName());
        } else if (itemId == R.id.show_lics) {
            foundMapping = showFragment(LicensingFragment.class.getName());
        } else if (itemId == R.id.show_background_location_fragment) {
            foundMapping = showFragment(BackgroundLocationExplainerFragment.class.getName());
        } else if (itemId == android.R.id.home) {
            // The home arrow goes to the parent of the fragment found by the mCurrentFragment tag,
            // e.g. from a child screen back to the fragment it names as parent.
            NavigationHelperFragment currentFragment = (NavigationHelperFragment) getSupportFragmentManager()
                    .findFragmentByTag(mCurrentFragment);
            String name;
            if (currentFragment != null) {
                name = currentFragment.getParentFragmentName();
            } else {
                // When reinitializing the app, the current fragment cannot
                // be restored so just open the compliance overview fragment in this case.
                name = ComplianceOverviewFragment.class.getName();
            }

            foundMapping = showFragment(name);
        } else {
            foundMapping = false;
        }

        // Items not handled above may be debug menu entries.
        if (!foundMapping) {
            // Only unmapped or unsuccessful items reach the debug handler; a handled item closes
            // the start drawer instead.
            foundMapping = DebugMenuHelper.onOptionsItemSelectedDebug(menuItem, this, mDrawerLayout, buttonDebugIndicator);
        } else {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }


        return foundMapping;
    }

    @Override
    protected void onPause() {
        // Marks the app as not visible while this screen is paused.
        super.onPause();
        ((TelledexDPCApplication) getApplicationContext()).setIsVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((TelledexDPCApplication) getApplicationContext()).setIsVisible(true);
        // On return to this screen the compliance notification is removed if it is still showing.
        if (NotificationUtil.isNotificationShowing(this, NotificationEnum.COMPLIANCE)) {
            NotificationUtil.cancel(this, NotificationEnum.COMPLIANCE.getId());
        }
    }

}
