/*
 * Shows the compliance state as an icon and a caption, each swapped in with fade animations.
 * onCreateView sets up both switchers and shows the state last saved in preferences. onResume and
 * the swipe-down action reload the state off the main thread, and the UI changes only when the
 * loaded state differs from the one held in complianceState. updateUI maps a state to a drawable
 * and a string, then posts the switcher update to the main thread.
 */
package com.telledex.dpc.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.telledex.dpc.R;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.util.ComplianceUtil;
import com.telledex.dpc.util.ComplianceUtil.ComplianceState;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.tinylog.Logger;

public class ComplianceOverviewFragment extends SwipeDownAwareFragment {
    private PreferencesUtil prefUtil;
    /**
     * Set in onAttach; onCreate builds the preferences helper from it, and updateUI uses it for
     * the demo-mode toast.
     */
    private Context mContext;
    private TextSwitcher textSwitcherComplianceState;
    private ImageSwitcher imageSwitcherComplianceState;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * The state last shown, compared by identity with each new load so that an unchanged state
     * does not replay the animations.
     */
    private ComplianceState complianceState;

    private void loadComplianceData() {
        Disposable disposable = Observable
                .fromCallable(() -> ComplianceUtil.loadComplianceData(this.getContext()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(complianceState -> {
                    if (this.complianceState != complianceState) {
                        this.complianceState = complianceState;
                        updateUI(complianceState);
                    }
                });
        compositeDisposable.add(disposable);
    }

    private void setupImageSwitcher() {
        // The switcher calls the factory to create the child views it alternates between, so each
        // one gets the same scale type and full-size layout.
        imageSwitcherComplianceState.setFactory(() ->  {
                // create a new ImageView set it's properties
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,   // keeping height and width same
                        FrameLayout.LayoutParams.MATCH_PARENT));

                return imageView;
            }
        );

        // set the animation type's to ImageSwitcher
        Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        imageSwitcherComplianceState.setInAnimation(in);
        imageSwitcherComplianceState.setOutAnimation(out);
    }

    private void setupTextSwitcher() {
        // Set the ViewFactory of the TextSwitcher that will create TextView object
        // when asked
        textSwitcherComplianceState.setFactory(() -> {
            // create a new TextView set it's properties
            TextView textView = new TextView(getContext());
            textView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,   // keeping height and width same
                    ViewGroup.LayoutParams.MATCH_PARENT));
            textView.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
            textView.setGravity(Gravity.CENTER_HORIZONTAL); //gravity
            // Each created TextView starts with the determining message, which stays visible until
            // updateUI sets a state text.
            textView.setText(R.string.determining_compliance_state); //txt message

            return textView;
        });

        // declare the animations and initialize them and set the in and out
        // animations
        Animation in = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_out);

        // set the animation type of textSwitcher
        textSwitcherComplianceState.setInAnimation(in);
        textSwitcherComplianceState.setOutAnimation(out);
    }

    private void updateUI(ComplianceState state) {
        Integer displayIcon;
        int resourceId;

        // The demo-mode toast appears on every call, including the initial display from
        // onCreateView.
        if (prefUtil.getBoolean("compliance_demo_mode")) {
            Toast.makeText(mContext, "Compliance Demo Mode is ON, returning dummy data", Toast.LENGTH_SHORT).show();
        }

        // The default branch covers any state not listed; it shares the grey icon with UNKNOWN but
        // uses the indeterminable text. For example, NOT_COMPLIANT yields the red shield and the
        // not-compliant string.
        switch (state) {
            case COMPLIANT:
                displayIcon = R.drawable.ic_shield_green;
                resourceId = R.string.status_compliance_compliant;
                break;
            case NOT_COMPLIANT:
                displayIcon = R.drawable.ic_shield_red;
                resourceId = R.string.status_compliance_notcompliant;
                break;
            case UNKNOWN:
                displayIcon = R.drawable.ic_shield_grey;
                resourceId = R.string.status_compliance_unknown;
                break;
            default:
                displayIcon = R.drawable.ic_shield_grey;
                resourceId = R.string.status_compliance_indeterminable;
                break;
        }

        String text = getString(resourceId);
        Pair<String, Integer> textAndIcon = Pair.create(text, displayIcon);
        // The emitted text is ignored; the chain only defers applying the captured pair to the
        // main thread, so even a call made on the main thread updates the switchers on a later
        // pass of its loop.
        Disposable disposable = Observable
                .just(text)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(stringIn -> {
                    updateUIOnMainThread(textAndIcon);
                });
        compositeDisposable.add(disposable);
    }

    private void updateUIOnMainThread(Pair<String, Integer> params) {
        imageSwitcherComplianceState.setImageResource(params.second != null ? params.second : R.drawable.ic_shield_grey);
        textSwitcherComplianceState.setText(params.first);
    }

    //region Lifecycle Events

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is already set here because onAttach runs before onCreate.
        prefUtil = new PreferencesUtil(mContext);

        setSwipeDownAction(this::loadComplianceData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.compliance_overview_fragment, container, false);
        textSwitcherComplianceState = view.findViewById(R.id.textSwitcherComplianceState);
        imageSwitcherComplianceState = view.findViewById(R.id.imageSwitcherComplianceState);

        setupTextSwitcher();
        setupImageSwitcher();

        // Get saved compliance data from shared prefs
        String complianceDataString = prefUtil.get("COMPLIANCE_LAST_COMPLIANCE_STATE");
        // valueOf needs the exact constant name, such as COMPLIANT; any other stored text throws
        // IllegalArgumentException, which is logged, and the placeholder text and empty icon
        // remain until a load finishes.
        try {
            ComplianceState loadedState = ComplianceState.valueOf(complianceDataString);
            // Storing the restored state first means a later load that returns the same state
            // leaves the switchers untouched.
            complianceState = loadedState;
            updateUI(loadedState);
        } catch (IllegalArgumentException e) {
            Logger.debug("IllegalArgumentException getting enum for COMPLIANCE_LAST_COMPLIANCE_STATE");
        }

        return view;
    }

    @Override
    public boolean IsSwipeDownSupported() {
        return true;
    }

    @Override
    public void onDestroy() {
        // Disposing cancels pending loads and deferred UI updates, so their callbacks do not reach
        // the switchers after destruction.
        compositeDisposable.dispose();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The computation thread only runs loadComplianceData, which itself moves the load to an
        // IO thread and delivers the result on the main thread.
        Completable
                .fromAction(this::loadComplianceData)
                .subscribeOn(Schedulers.computation())
                .subscribe();
    }

    //endregion
}
