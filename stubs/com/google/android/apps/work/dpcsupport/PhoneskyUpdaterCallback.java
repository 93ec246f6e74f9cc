/*
 * Part of Google's DPC support library (dpcsupport), written from its callers: progress and result
 * of a Play Store ("Phonesky") update (PhoneskyUpdater, PlayStoreInstaller).
 */
package com.google.android.apps.work.dpcsupport;

interface PhoneskyUpdaterCallback {
    void onStart(WorkingEnvironmentCallback.Step step);

    void onEnd(WorkingEnvironmentCallback.Step step);

    void onProgressChange(float progress);

    void onFailure(WorkingEnvironmentCallback.Error error);

    void onUpdateSuccess();

    void onUpdateFailure(WorkingEnvironmentCallback.Error error);

    void onUpdateFailure(WorkingEnvironmentCallback.Error error, Throwable throwable);
}
