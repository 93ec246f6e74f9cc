package com.telledex.dpc.ui.activities;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telledex.dpc.R;
import com.telledex.dpc.common.NotificationUtil;
import com.telledex.dpc.common.ToastUtil;
import com.telledex.dpc.common.model.wifi.WiFiConfData;
import com.telledex.dpc.controller.constants.NotificationEnum;
import com.telledex.dpc.controller.logic.WiFiConfigurationLogic;
import com.telledex.dpc.persistence.daos.WiFiConfDataWrapperDAO;
import com.telledex.dpc.persistence.databases.WiFiConfDataWrapperDatabase;
import com.telledex.dpc.persistence.entities.WiFiConfDataWrapper;
import com.telledex.dpc.rest.DataTransferObjects.AndroidJobstepResult;
import com.telledex.dpc.rest.DataTransferObjects.Enums.ErrorCode;
import com.telledex.dpc.workers.CheckDismissedWiFiConfigWorker;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.tinylog.Logger;

/**
 * Opened from the WiFi configuration notification: the user enters the password of a pushed EAP
 * WiFi network that waits in the WiFiConfDataWrapper database; the network is then installed and
 * the stored configuration removed.
 */
public class WiFiConfigurationActivity extends AppCompatActivity {

    private String profileIdentifier;
    private WiFiConfData data;
    private long storedConfigId;
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileIdentifier = getIntent().getStringExtra("EXTRA_PROFILE_IDENTIFIER");
        data = (WiFiConfData) getIntent().getSerializableExtra("EXTRA_CONFIG_DATA");
        // The value is -1 when the extra is missing.
        storedConfigId = getIntent().getLongExtra("EXTRA_STORED_CONFIG_ID", -1);
        // Without configuration data there is nothing to show. The other two extras are not
        // checked.
        if (data == null) {
            Logger.warn("WiFiConfigurationActivity started without WiFi configuration");
            finish();
            return;
        }

        setContentView(R.layout.activity_wifi_configuration);
        ((TextView) findViewById(R.id.wifi_configuration_ssid)).setText(getString(R.string.wifi_configuration_ssid, data.getSsid()));
        ((TextView) findViewById(R.id.wifi_configuration_username)).setText(getString(R.string.wifi_configuration_username, data.getEapUsername()));
        findViewById(R.id.wifi_configuration_connect).setOnClickListener(view -> saveWiFi());
    }

    private void saveWiFi() {
        String password = ((EditText) findViewById(R.id.wifi_configuration_password)).getText().toString();
        // The button stays disabled while a configuration is applied, so a second tap can't start
        // another. showError enables it again.
        findViewById(R.id.wifi_configuration_connect).setEnabled(false);
        // applyConfiguration blocks on the database, so it runs on the io scheduler. The result is
        // handled on the main thread because it touches views.
        disposable = Single.fromCallable(() -> applyConfiguration(password))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result.ErrorCodeForStep == ErrorCode.OK) {
                        ToastUtil.showToastLong(this, R.string.wifi_configuration_saved);
                        finish();
                    } else {
                        showError(result.DetailedError);
                    }
                }, error -> {
                    Logger.error(error, "WiFi configuration failed");
                    showError(error.getMessage());
                });
    }

    private AndroidJobstepResult applyConfiguration(String password) throws Exception {
        // The password goes into the activity's data object, so a retry overwrites the one entered
        // before.
        data.setEapUserPw(password);
        AndroidJobstepResult result = new WiFiConfigurationLogic(this).applyWiFiConfiguration(this, profileIdentifier, data);
        // On failure the stored configuration and its notification remain, so the user can try
        // again.
        if (result.ErrorCodeForStep != ErrorCode.OK) return result;

        // The configuration is no longer pending: drop it, and remind of the next one if any
        WiFiConfDataWrapperDAO dao = WiFiConfDataWrapperDatabase.getInstance(this).wiFiConfDataWrapperDAO();
        WiFiConfDataWrapper stored = new WiFiConfDataWrapper();
        // Only the uid is set on this entity; it names the stored row to delete. The long extra is
        // narrowed to int.
        stored.setUid((int) storedConfigId);
        dao.deleteAllAsync(stored).blockingGet();
        // The notification is cancelled first and shown again below if another configuration is
        // still pending.
        NotificationUtil.cancel(this, NotificationEnum.WIFI_CONFIGURATION.getId());
        // With nothing pending, the periodic check for dismissed configurations is no longer
        // needed.
        if (dao.getCountAsync().blockingGet() == 0) {
            CheckDismissedWiFiConfigWorker.stopPeriodicWork(this);
        } else {
            WiFiConfigurationLogic.showNotificationIfConfigPending(this);
        }
        return result;
    }

    private void showError(String message) {
        ((TextView) findViewById(R.id.wifi_configuration_error)).setText(getString(R.string.wifi_configuration_failed, message));
        findViewById(R.id.wifi_configuration_connect).setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Disposing stops result delivery, so nothing touches the views of a destroyed activity.
        if (disposable != null) disposable.dispose();
        super.onDestroy();
    }
}
