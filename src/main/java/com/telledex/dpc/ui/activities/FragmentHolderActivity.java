/*
 * Base activity that shows one fragment at a time in content_frame, tagging each with its class
 * name. showFragment reuses a fragment found by that tag, or otherwise takes the given instance or
 * creates one by reflection, and replaces the frame content. Home fragments clear the back stack
 * and are not pushed; other fragments are pushed under their class name. A back-stack listener,
 * added in onCreate and removed in onDestroy, enables the subclass's SwipeRefreshLayout only while
 * the visible fragment supports swipe-down.
 */
package com.telledex.dpc.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telledex.dpc.R;
import com.telledex.dpc.ui.fragments.ComplianceOverviewFragment;
import com.telledex.dpc.ui.fragments.EnrollmentFragment;
import com.telledex.dpc.ui.fragments.SwipeDownAwareFragment;

import java.util.Arrays;
import java.util.List;

import org.tinylog.Logger;

public abstract class FragmentHolderActivity extends AppCompatActivity {
    /**
     * Set by subclasses; while it is null, toggleSwipeDownActivated changes nothing.
     */
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Class name of the last showFragment request, recorded even when creating the fragment fails.
     */
    protected String mCurrentFragment;

    /**
     * Root fragments: showing one of them empties the back stack, and they are never added to it.
     */
    protected final List<String> HOME_FRAGMENTS = Arrays.asList(
            ComplianceOverviewFragment.class.getName(),
            EnrollmentFragment.class.getName()
    );

    /**
     * Kept as one field so onDestroy removes exactly the listener instance that onCreate added.
     */
    private FragmentManager.OnBackStackChangedListener mBackstackChangedListener = this::toggleSwipeDownActivated;

    /**
     * With a null bundle, the fragment keeps whatever arguments it already had.
     */
    private void addBundleToFragment(Fragment f, String fragmentBundle) {
        if (fragmentBundle != null) {
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_BUNDLE", fragmentBundle);
            f.setArguments(bundle);
        }
    }

    /**
     * The back-stack entry is named after the tag, so manageBackStack can later pop back to it by
     * class name.
     */
    private FragmentTransaction createFragmentTransaction(FragmentManager fragmentManager, Fragment f, boolean addTransactionToBackStack) {
        String tag = f.getClass().getName();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);

        transaction.replace(R.id.content_frame, f, tag);

        if (addTransactionToBackStack) {
            transaction.addToBackStack(tag);
            Logger.debug("addToBackStack: " + tag);
        }
        return transaction;
    }

    /**
     * For a home fragment it pops until the count is 0; on an empty stack the first pop returns
     * false and the loop ends. For any other fragment, flag 0 pops only the entries above the one
     * named fragmentClass and keeps that entry; if no such entry exists, nothing is popped.
     */
    private void manageBackStack(FragmentManager fragmentManager, String fragmentClass) {
        if (HOME_FRAGMENTS.contains(fragmentClass)) {
            // clear the whole backstack if fragment is one of the "main"/root fragments!
            int stackCount;
            do {
                boolean popResult = fragmentManager.popBackStackImmediate();
                stackCount = fragmentManager.getBackStackEntryCount();
                Logger.debug("popBackStackImmediate(): " + popResult + " (getBackStackEntryCount(): " + stackCount + ")");
            } while (stackCount > 0);
        } else {
            Logger.debug("getBackStackEntryCount(): {}", fragmentManager.getBackStackEntryCount());
            boolean popResult = fragmentManager.popBackStackImmediate(fragmentClass, 0);
            int stackCount = fragmentManager.getBackStackEntryCount();
            Logger.debug("popBackStackImmediate({}): {} (getBackStackEntryCount(): {})", fragmentClass, popResult, stackCount);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFragmentBackstackChangedListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeFragmentBackstackChangedListener();
    }

    public void removeFragmentBackstackChangedListener() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.removeOnBackStackChangedListener(mBackstackChangedListener);
    }

    public void setupFragmentBackstackChangedListener() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(mBackstackChangedListener);
    }

    public boolean showFragment(String fragmentClass) {
        return this.showFragment(fragmentClass, null, null);
    }

    /**
     * Returns false only when reflection fails. Example: the first request for ShowLogfileFragment
     * creates it reflectively and pushes it under its class name; a later request while it is
     * attached returns true and changes nothing.
     */
    public boolean showFragment(String fragmentClass, Fragment newFragment, String fragmentBundle) {
        mCurrentFragment = fragmentClass;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag(fragmentClass);
        // only fragments that are not HOME_FRAGMENTS get added to the backstack
        boolean addTransactionToBackStack = !HOME_FRAGMENTS.contains(fragmentClass);

        // An already attached fragment is left as it is, and fragmentBundle is ignored.
        if (f != null && f.isAdded()) {
            // fragment is already being displayed. do nothing & signal success
            return true;
        } else if (f != null) {
            // fragment already created, but not added: reuse it
            addTransactionToBackStack = false;
            newFragment = f;
            manageBackStack(fragmentManager, fragmentClass);
        } else if (newFragment == null) {
            // fragment did not exist, so we have to create a new instance
            try {
                Class<?> clazz = Class.forName(fragmentClass);
                // Needs a public no-argument constructor; any failure leaves the screen unchanged.
                newFragment = (Fragment) clazz.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                return false;
            }
        }

        addBundleToFragment(newFragment, fragmentBundle);

        FragmentTransaction fragmentTransaction = createFragmentTransaction(fragmentManager, newFragment, addTransactionToBackStack);
        fragmentTransaction.commit();
        return true;
    }

    /**
     * Refresh is enabled only when the fragment in content_frame implements SwipeDownAwareFragment
     * and reports support; any other fragment, or an empty frame, disables it.
     */
    protected void toggleSwipeDownActivated() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(fragment instanceof SwipeDownAwareFragment && ((SwipeDownAwareFragment) fragment).IsSwipeDownSupported());
        }
    }

    public interface IFragmentChangeRequestListener {
        void changeFragment(Fragment newFragment);
    }
}
