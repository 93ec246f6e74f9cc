/*
 * Shows the stored compliance incidents as a sorted, grouped list and refreshes them on request.
 * onCreate prepares the preferences helper and registers the refresh as the swipe-down action.
 * onCreateView fills the adapter from the incidents JSON in preferences and, when the arguments
 * ask for it, starts a refresh at once. A refresh runs the compliance load on an IO thread, then
 * on the main thread re-reads the stored incidents and either hands them to the adapter or leaves
 * the screen when there are none.
 */
package com.telledex.dpc.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telledex.dpc.R;
import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.rest.DataTransferObjects.IncidentInformation;
import com.telledex.dpc.ui.activities.FragmentHolderActivity;
import com.telledex.dpc.ui.adapters.IncidentInformationAdapter;
import com.telledex.dpc.ui.adapters.ListItem;
import com.telledex.dpc.ui.adapters.ListItemGrouping;
import com.telledex.dpc.ui.uiwrapper.UiIncidentInformation;
import com.telledex.dpc.util.ComplianceUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.tinylog.Logger;

public class ComplianceListFragment extends SwipeDownAwareFragment {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private IncidentInformationAdapter mAdapter;
    private PreferencesUtil prefUtil;
    private FragmentHolderActivity.IFragmentChangeRequestListener mListener;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private List<ListItem> loadComplianceDataOffline() {
        // The TypeToken subclass keeps the generic ArrayList<IncidentInformation> type, which
        // erasure would otherwise lose, so Gson can build the element objects.
        Type listType = new TypeToken<ArrayList<IncidentInformation>>(){}.getType();
        List<IncidentInformation> incidents = GsonUtil.fromJson(prefUtil.get("COMPLIANCE_LAST_RECEIVED_INCIDENTS_JSON"), listType);
        return ListItemGrouping.getSortedListWithGroupHeaderItems(UiIncidentInformation.wrapAsListItems(incidents), this.getContext());
    }

    private void loadComplianceDataOnline() {
        Disposable disposable = Observable
                .fromCallable(() -> ComplianceUtil.loadComplianceData(this.getContext()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(complianceState -> {

                    // The emitted compliance state is not used; the list is rebuilt from the
                    // incidents JSON in preferences, the same source the initial view used.
                    List<ListItem> incidents = loadComplianceDataOffline();
                    // With no stored incidents, for example an empty JSON array giving zero items,
                    // the fragment backs out instead of showing an empty list.
                    if (incidents.size() > 0) {
                        mAdapter.setAndRefreshData(incidents);
                    } else {
                        getActivity().getOnBackPressedDispatcher().onBackPressed();
                    }
                });
        // Tracking the subscription lets onDestroy cancel a pending load so its callback does not
        // reach mAdapter or the activity afterwards.
        compositeDisposable.add(disposable);
    }

    //region Lifecycle Events

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host does not implement the listener, the error is only logged, mListener stays
        // null, and the adapter receives that null.
        if (context instanceof FragmentHolderActivity.IFragmentChangeRequestListener) {
            mListener = (FragmentHolderActivity.IFragmentChangeRequestListener) context;
        }
        else {
            Logger.error("Compliance list fragment must have a parent class with " +
                    "type FragmentHolderActivity that implements IFragmentChangeRequestListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because onCreateView reads the stored incidents through it, and onCreate
        // runs first.
        prefUtil = new PreferencesUtil(getContext());

        setSwipeDownAction(this::loadComplianceDataOnline);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.comliance_list_fragment, container, false);

        /* RecyclerView Configuration */
        mRecyclerView = view.findViewById(R.id.my_recycler_view);

        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Get Offline data
        List<ListItem> incidents = loadComplianceDataOffline();
        // The adapter must exist before loadComplianceDataOnline is called, because its callback
        // calls mAdapter.setAndRefreshData.
        mAdapter = new IncidentInformationAdapter(incidents, mListener);
        mRecyclerView.setAdapter(mAdapter);

        // Without arguments, or with any other FRAGMENT_BUNDLE value, only the offline list is
        // shown.
        if (getArguments() != null && getArguments().getString("FRAGMENT_BUNDLE") != null && getArguments().getString("FRAGMENT_BUNDLE").equals("FRAGMENT_BUNDLE_REFRESH_ON_CREATION")) {
            loadComplianceDataOnline();
        }

        return view;
    }

    @Override
    public boolean IsSwipeDownSupported() {
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    public void onDestroy() {
        // Disposing before super cancels any refresh still in flight; anything added to a disposed
        // CompositeDisposable is disposed at once.
        compositeDisposable.dispose();
        super.onDestroy();
    }
    //endregion
}
