/*
 * Adds a navigation drawer and its toolbar toggle on top of the fragment host. initializeDrawer
 * must run after a layout containing content_layout is set, because it wires the toggle, a drawer
 * listener and a back callback to that view. setDrawerIndicatorEnabled switches the toggle between
 * the drawer icon and the up arrow, optionally animating the slide offset; while the arrow is
 * shown, drawer slides no longer move the icon. A drawer item picked by the subclass is held in
 * mSelectedDrawerItem and handled by onDrawerItemSelected only after the drawer has closed.
 */
package com.telledex.dpc.ui.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.telledex.dpc.R;

import org.tinylog.Logger;

public abstract class FragmentHolderActivityWithUpArrow extends FragmentHolderActivity {

    protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;
    /**
     * Pending selection, consumed and cleared in onDrawerClosed so the item is handled once the
     * drawer has finished closing.
     */
    protected MenuItem mSelectedDrawerItem;

    /**
     * Last requested indicator state; animateDrawerIcon compares against it to skip requests that
     * change nothing.
     */
    private boolean drawerIndicatorEnabled = true;
    /**
     * When false, drawer slide events are not passed to the toggle, so the arrow icon stays put
     * while the drawer moves.
     */
    private boolean animateToggleWithDrawer = true;

    /**
     * If the drawer is open, Back closes it. Otherwise the callback disables itself and dispatches
     * Back again so the next handler or the default action runs; it stays disabled until
     * enableCustomOnBackPressedCallback(true) is called.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                // close drawer if drawer opened
                mDrawerLayout.closeDrawers();
            } else {
                try {
                    // disable the callback before dispatching the back pressed event to avoid infinite loop
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        }
    };

    /**
     * Does nothing if the state is unchanged. It drives the toggle's offset over 400 ms, from 1 to
     * 0 to show the drawer icon and from 0 to 1 to show the arrow; only when the animation ends
     * are animateToggleWithDrawer and the toggle's indicator updated.
     */
    private void animateDrawerIcon(boolean showDrawerIcon) {
        if (drawerIndicatorEnabled != showDrawerIcon) {

            ValueAnimator anim;
            if (showDrawerIcon == true) {
                anim = ValueAnimator.ofFloat(1.0f, 0.0f);
            } else {
                anim = ValueAnimator.ofFloat(0.0f, 1.0f);
            }
            anim.addUpdateListener(valueAnimator -> {
                float slideOffset = (float) valueAnimator.getAnimatedValue();
                mDrawerToggle.onDrawerSlide(mDrawerLayout, slideOffset);
            });
            anim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animateToggleWithDrawer = showDrawerIcon;
                    mDrawerToggle.setDrawerIndicatorEnabled(showDrawerIcon);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(400);
            anim.start();
        }
    }

    private DrawerLayout.DrawerListener getDrawerListener() {
        return new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The icon follows the drawer only while in drawer-icon mode.
                if (animateToggleWithDrawer == true) {
                    mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (mSelectedDrawerItem != null) {
                    onDrawerItemSelected(mSelectedDrawerItem);
                    mSelectedDrawerItem = null;
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        };
    }

    /**
     * Lets callers turn back-press interception on again after the callback disabled itself, or
     * turn it off.
     */
    public void enableCustomOnBackPressedCallback(boolean enableCallback) {
        onBackPressedCallback.setEnabled(enableCallback);
    }

    /**
     * content_layout must be a DrawerLayout in the current content view, so this must be called
     * after setContentView.
     */
    protected void initializeDrawer() {
        mDrawerLayout = findViewById(R.id.content_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open_menu, R.string.close_menu);
        mDrawerLayout.addDrawerListener(getDrawerListener());

        // Sync the toggle state.
        mDrawerToggle.syncState();

        // Intercepts the back button when the drawer is open,
        // otherwise it passes it down by calling setEnabled(false) and dispatching it from the onBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    protected abstract boolean onDrawerItemSelected(MenuItem menuItem);

    /**
     * When animated, showing the drawer icon enables the indicator first so the morph back is
     * visible, and hiding it leaves the indicator on until the animation ends; without animation
     * it switches at once and stops following drawer slides.
     */
    public void setDrawerIndicatorEnabled(boolean showDrawerIcon, boolean animate) {
        if (animate == true) {
            if (showDrawerIcon == true) {
                mDrawerToggle.setDrawerIndicatorEnabled(true);
                animateDrawerIcon(true);
            } else {
                animateDrawerIcon(false);
            }
        } else {
            animateToggleWithDrawer = false;
            mDrawerToggle.setDrawerIndicatorEnabled(showDrawerIcon);
        }
        // Stored after animateDrawerIcon so that its comparison sees the previous state.
        drawerIndicatorEnabled = showDrawerIcon;
    }
}
