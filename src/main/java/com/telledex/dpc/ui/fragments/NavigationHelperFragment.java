package com.telledex.dpc.ui.fragments;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import com.telledex.dpc.ui.activities.FragmentHolderActivityWithUpArrow;

/**
 * Base of the fragments shown in the main screen: names the fragment the up arrow leads to, turns
 * the drawer icon and the drawer's back handling on again when shown, and reports the end of the
 * enter animation.
 */
public abstract class NavigationHelperFragment extends Fragment {

    /**
     * Set when an enter animation starts, so onResume doesn't report its end early.
     */
    private boolean enterAnimationRunning;

    /**
     * The fragment the up arrow opens. The compliance overview is the top-level screen, so it is its
     * own parent.
     */
    public String getParentFragmentName() {
        return ComplianceOverviewFragment.class.getName();
    }

    /**
     * Called when the enter animation has ended, or on resume when the fragment came without one.
     */
    protected void onAnimationEnd() {
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Exit animations and transitions without an animation resource use the default. onResume
        // then calls onAnimationEnd itself.
        if (!enter || nextAnim == 0) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
        Animation animation = AnimationUtils.loadAnimation(requireContext(), nextAnim);
        // Set before the animation is returned, because onResume can run while it is still
        // playing.
        enterAnimationRunning = true;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                enterAnimationRunning = false;
                // The qualified call is needed because inside the listener the bare name would
                // call the listener's own method.
                NavigationHelperFragment.this.onAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof FragmentHolderActivityWithUpArrow) {
            FragmentHolderActivityWithUpArrow activity = (FragmentHolderActivityWithUpArrow) getActivity();
            // Only the top-level screen shows the drawer icon; all others show the up arrow.
            activity.setDrawerIndicatorEnabled(getClass().getName().equals(getParentFragmentName()), true);
            activity.enableCustomOnBackPressedCallback(true);
        }
        // Without a running enter animation, the end is reported here. This also happens on every
        // later resume, so onAnimationEnd may run more than once.
        if (!enterAnimationRunning) {
            onAnimationEnd();
        }
    }
}
