/*
 * Shows device and configuration values from SharedPreferences as rows in a RecyclerView, and
 * refreshes the device name, user and last server contact from the server's endpoint state.
 * onCreateView loads the rows off the main thread but holds them until onAnimationEnd, which shows
 * them and starts the server query; the same query runs on swipe-down. The query saves server
 * values to preferences and rebuilds the rows. Between onResume and onPause, a preferences
 * listener rebuilds the rows when an observed key changes, and a Wi-Fi receiver is registered.
 * Pending subscriptions share one CompositeDisposable that onStop clears.
 */
package com.telledex.dpc.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telledex.dpc.R;
import com.telledex.dpc.common.GsonUtil;
import com.telledex.dpc.common.PreferencesUtil;
import com.telledex.dpc.common.SettingsConstants;
import com.telledex.dpc.common.Strings;
import com.telledex.dpc.common.model.InformationData;
import com.telledex.dpc.controller.http.DataTransferController;
import com.telledex.dpc.controller.logic.CertificateInstallLogicPrivate;
import com.telledex.dpc.receiver.WifiStateMonitorReceiver;
import com.telledex.dpc.rest.DataTransferObjects.GenericRequestResult;
import com.telledex.dpc.ui.adapters.MyInformationAdapter;
import com.telledex.dpc.util.TimeUtil;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.security.KeyStore;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.tinylog.Logger;

/*
-----------------------------------------------------------------------------------------------------------
Functionality:
-) display device information and configuration data loaded from SharedPreferences
-) refresh name, user and last server contact from the server's endpoint state
-) register listener and receiver in onResume, unregister them in onPause
-) lifecycle code to avoid leaks
-----------------------------------------------------------------------------------------------------------
 */
public class InformationFragment extends SwipeDownAwareFragment {

    private PreferencesUtil prefUtil;
    /**
     * Set once by onAnimationEnd; it decides whether rows loaded in onCreateView go to the adapter
     * at once or wait for the animation.
     */
    private boolean animationEnded;
    private RecyclerView mRecyclerView;
    private MyInformationAdapter mAdapter;
    /**
     * Rows from onCreateView's background load, kept here when they arrive before the animation
     * has ended.
     */
    private List<InformationData>mInformationDataList;
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener;
    private WifiStateMonitorReceiver wifiBroadCastReciever;

    // use static list of all shared prefs keys which are displayed/managed in the information fragment
    private static final List<String> observedSharedPrefsKeys = new ArrayList<String>() {{
        // last_server_contact and both thumbprint keys are displayed but not listed here, so
        // changes to them alone never trigger the listener's reload.
        add("server_address");
        add("registered_user");
        add("device_name");
        add("POLLING_INTERVAL");
        add("PUSH_TOKEN_TRANSMITTED");
        add("POLLING_STATE");
    }};
    // collects subscriptions so they can be cleared in onStop
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Set in onAttach, which runs before onCreate, so onCreate can build preferences from it.
     */
    private Context appContext;
    private SharedPreferences preferences;


    @Override
    protected void onAnimationEnd() {
        // The guard makes the server query start only on the first animation end; later calls do
        // nothing.
        if (!animationEnded){
            animationEnded = true;
            
            // query from server in background
            Completable
                .fromAction(this::queryInfoFromServerAndSaveToSharedPrefs)
                .subscribeOn(Schedulers.computation())
                .subscribe();

                
            // If the background load already finished, its rows are shown now; otherwise its
            // subscriber shows them, since animationEnded is already true.
            if (mInformationDataList != null)
            {
                mAdapter.setAndRefreshData(mInformationDataList);
            }
        }
    }
    
    /**
     * Loads the client certificate entry, requests the endpoint state on an io thread and handles
     * the reply on the main thread. The subscription goes into compositeDisposable so onStop
     * cancels a pending request. An AssertionError while setting up is logged and no request is
     * made.
     */
    private void queryInfoFromServerAndSaveToSharedPrefs() {
        final CertificateInstallLogicPrivate certLogic = new CertificateInstallLogicPrivate(appContext);
        final KeyStore.Entry privateClientCertEntry = certLogic.loadClientCertEntryFromPrivateKeyStore();        
        DataTransferController dataRequestController = null;
        try {
            // The server address is passed as a lambda, so it is read from preferences whenever
            // the controller calls it, not fixed here.
            dataRequestController = new DataTransferController(() ->  prefUtil.get("server_address"), privateClientCertEntry);
        
        
            final Disposable subscribe = dataRequestController
                .getEndpointStateRequest()
                .getStringSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    endpointState -> {
                        // A null or empty reply is logged as an error and no preference is
                        // changed.
                        if (endpointState != null && !endpointState.isEmpty()) {
                            Logger.debug("EndpointState: " + endpointState);
                            GenericRequestResult result = GsonUtil.fromJson(endpointState, GenericRequestResult.class);
                            extractInformationFromResult(result);

                        } else {
                            Logger.error("GetEndpointState failed. Result is empty");
                        }
                    },
                    throwable -> Logger.warn("GetEndpointState failed: " + throwable.getMessage()));
        
            compositeDisposable.add(subscribe);
        } catch (AssertionError assertionError) {
            Logger.error(assertionError);
        }
        
    }
    
    /**
     * Each of Name, User and LastSeen that is present in Data is saved under its preference key; a
     * missing key leaves the stored value as it was. Runs on the main thread because the caller
     * observes there, so the adapter update is on the UI thread.
     */
    private void extractInformationFromResult(final GenericRequestResult result){
        // Assumes the values for these keys are strings; any other type fails the cast.
        if (result == null || result.Data == null) return;
        
        if (result.Data.containsKey("Name")) {
            final String deviceName = (String) result.Data.get("Name");
            prefUtil.save("device_name", deviceName);
        }
        
        if (result.Data.containsKey("User")) {
            final String registered_user= (String) result.Data.get("User");
            prefUtil.save("registered_user", registered_user);
        }
        
        if (result.Data.containsKey("LastSeen")) {
            final String lastSeenServer = (String) result.Data.get("LastSeen");
            prefUtil.save("last_server_contact", lastSeenServer);
        }
        
        // last_server_contact is not an observed key, so this explicit reload is what makes a new
        // LastSeen value appear.
        List<InformationData> informationToDisplay = getDataFromSharedPrefs();

        if (mAdapter != null) {
            mAdapter.setAndRefreshData(informationToDisplay);
        }
    }

    /**
     * Builds nine rows in a fixed order: server, name, user, last contact, push status, polling
     * interval, polling status, CA and client thumbprints. If the fragment is not attached,
     * getResources throws and an empty list is returned. Called from an io thread in onCreateView
     * and from the main thread elsewhere.
     */
    private List<InformationData> getDataFromSharedPrefs() {
        final List<InformationData> informationToDisplay = new ArrayList<>();
        Resources res = null;
        try {
            res = getResources();
        } catch (IllegalStateException ex){
            Logger.debug("java.lang.IllegalStateException: Fragment InformationFragment not attached to a context.");
            return informationToDisplay;
        }

        informationToDisplay.add(new InformationData(res.getString(R.string.server_address_heading), prefUtil.get("server_address")));
        informationToDisplay.add(new InformationData(res.getString(R.string.device_name_heading), prefUtil.get("device_name")));
        informationToDisplay.add(new InformationData(res.getString(R.string.registered_user_heading), prefUtil.get("registered_user")));

        final String lastEndpointStateRequestFromServer = prefUtil.get("last_server_contact");
        // Formatted in the device's current time zone; for example an empty stored value shows as
        // an empty string and an unparseable one is shown raw.
        final String lastEndpointStateRequestFromServerFormated = getUserLocalDateFormatString(lastEndpointStateRequestFromServer, TimeZone.getDefault());
        informationToDisplay.add(new InformationData(res.getString(R.string.last_server_contact), lastEndpointStateRequestFromServerFormated));

        final boolean isPushTokenSentIdentifier = prefUtil.getBoolean("PUSH_TOKEN_TRANSMITTED");
        final String pushstatus = isPushTokenSentIdentifier ? res.getString(R.string.yes) : res.getString(R.string.no);
        informationToDisplay.add(new InformationData(res.getString(R.string.push_status), pushstatus));

        // A missing POLLING_INTERVAL falls back to the default seconds before being turned into
        // readable text.
        final int pollingInterval = prefUtil.getInt("POLLING_INTERVAL", SettingsConstants.POLLING_INTERVAL_SECONDS_DEFAULT);
        final String pollingIntervalFormated = TimeUtil.getHumanReadableStringFromSecoundsDuration(pollingInterval, res);
        informationToDisplay.add(new InformationData(res.getString(R.string.polling_interval), pollingIntervalFormated));

        final boolean isPollingEnabled = prefUtil.getBoolean("POLLING_STATE");
        final String pollingStatus = isPollingEnabled ? res.getString(R.string.yes) : res.getString(R.string.no);
        informationToDisplay.add(new InformationData(res.getString(R.string.polling_status), pollingStatus));

        informationToDisplay.add(new InformationData(res.getString(R.string.ca_thumbprint), prefUtil.get("SERVER_CA_THUMBPRINT")));
        informationToDisplay.add(new InformationData(res.getString(R.string.client_certificate_thumbprint), prefUtil.get("CLIENT_CERT_THUMBPRINT")));

        return informationToDisplay;
    }

    @SuppressLint("SimpleDateFormat")
    // Formats the ISO 8601 date for the given time zone; the raw data is returned if it can't be parsed
    private String getUserLocalDateFormatString(final String lastEndpointStateRequestFromServerDateString, final TimeZone timeZone){
        // Empty or whitespace input returns an empty string without trying to parse.
        if (Strings.isEmptyOrWhitespace(lastEndpointStateRequestFromServerDateString)) return "";

        String managedString;
        try {
            final Date dateFromISO8601 = TimeUtil.parseDateFromISO8601TimeString(lastEndpointStateRequestFromServerDateString);
            final String managedStringLastServerCheckin = TimeUtil.getTimezoneDateTimeString(timeZone, dateFromISO8601, appContext);
            managedString = managedStringLastServerCheckin;
        } catch (ParseException e) {
            Logger.warn("Could not parse DateFormat, returning unparsable raw data: " + lastEndpointStateRequestFromServerDateString);
            // On a parse failure the stored text is returned unchanged, so a non-empty value never
            // shows as blank.
            managedString = lastEndpointStateRequestFromServerDateString;
        }
        return managedString;
    }

    @Override
    public boolean IsSwipeDownSupported()
    {
        // Enables swipe-down for this fragment, so the action set in onCreate can run.
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // keep the application context for later use
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers need the fragment attached; appContext comes from onAttach, which has
        // already run.
        prefUtil = new PreferencesUtil(getActivity());
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Swipe-down reuses the same query that the first animation end starts.
        setSwipeDownAction(this::queryInfoFromServerAndSaveToSharedPrefs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate view and obtain an instance of its RecyclerView component
        final View infoView = inflater.inflate(R.layout.information_view, container, false);
        mRecyclerView = (RecyclerView)infoView.findViewById(R.id.recycler_view_information);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // Initialize data and set up an adapter
        final ArrayList<InformationData> infoData = new ArrayList<>();
        // The adapter starts with an empty list so the RecyclerView has something to bind before
        // the background load returns.
        mAdapter = new MyInformationAdapter(infoData);
        mRecyclerView.setAdapter(mAdapter);

        // add disposable to disposable collection to clear all pending actions and abort in onStop
        final Disposable fetchFromSharedPrefs = Observable
            .fromCallable(this::getDataFromSharedPrefs)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(informationDataList -> {
                // Kept for onAnimationEnd in case the animation is still running.
                mInformationDataList = informationDataList;

                // Rows go to the adapter here only when the animation has already ended.
                if (animationEnded){
                    mAdapter.setAndRefreshData(informationDataList);
                }
            });
        compositeDisposable.add(fetchFromSharedPrefs);
        return infoView;
    }

    @Override
    public void onPause() {
        // Both unregister calls rely on onResume having registered these same instances;
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered.
        super.onPause();

        // unregister everything which will be registered in onResume

        // prefs
        preferences.unregisterOnSharedPreferenceChangeListener(sharedPrefsListener);
        // WIFI
        appContext.unregisterReceiver(wifiBroadCastReciever);
    }

    @Override
    public void onResume() {
        super.onResume();

        // create the listener once and register it here, it is unregistered in onPause
        if (sharedPrefsListener == null){
            // Kept in a field because SharedPreferences holds listeners only weakly. The callback
            // arrives on the main thread, so the adapter update is on the UI thread; keys outside
            // observedSharedPrefsKeys are ignored.
            sharedPrefsListener =(SharedPreferences sharedPrefs, String key) -> {
                if (observedSharedPrefsKeys.contains(key)){
                    Logger.debug("observed shared prefs changed! Reloading settings for information fragment.");
                    // reload prefs and change listed values
                    List<InformationData> informationToDisplay = getDataFromSharedPrefs();
                    if (mAdapter != null) {
                        mAdapter.setAndRefreshData(informationToDisplay);
                    }
                }
            };
        }

        preferences.registerOnSharedPreferenceChangeListener(sharedPrefsListener);

        // WIFI
        if (wifiBroadCastReciever == null) {
            // Created once and reused across resumes, so onPause always unregisters the instance
            // that onResume registered.
            wifiBroadCastReciever = new WifiStateMonitorReceiver();

            // check the polling state right away instead of waiting for the first broadcast
            wifiBroadCastReciever.checkAndSetPollingState(appContext);
        }

        // Only NETWORK_STATE_CHANGED_ACTION broadcasts reach the receiver.
        final IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        appContext.registerReceiver(wifiBroadCastReciever, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        // clear all outstanding calls for this fragment
        if (compositeDisposable != null) {
            Logger.debug("Clearing all disposables.");
            // clear() disposes the pending subscriptions but leaves the container usable, so
            // subscriptions added after a restart are still tracked.
            compositeDisposable.clear();
        }
    }
}
