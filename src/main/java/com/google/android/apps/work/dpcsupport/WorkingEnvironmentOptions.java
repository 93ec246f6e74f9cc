/*
 * Holds an immutable set of options, all public final fields, for setting up the working
 * environment, built only through the nested Builder since the constructor is private. The
 * constructor's parameter order differs from the field order, and because many parameters share
 * type boolean or int, a swapped argument would still compile and silently set the wrong option.
 */
package com.google.android.apps.work.dpcsupport;

public class WorkingEnvironmentOptions {
  public final boolean checkPlayServices;
  public final int preferredPlayServicesVersion;
  public final int preferredPlayStoreVersion;
  public final boolean enableWorkAccountAuthenticator;
  public final boolean useAuthenticatedPackageUpdate;
  public final boolean usePhoneskyUpdater;
  public final boolean useSelfUpdate;
  public final boolean isDownloadPhoneskyPin;
  public final boolean forcePlayServicesUpdateOnCheckinFailure;

  private WorkingEnvironmentOptions(int preferredPlayStoreVersion,
      boolean checkPlayServices,
      int preferredPlayServicesVersion,
      boolean enableWorkAccountAuthenticator,
      boolean useAuthenticatedPackageUpdate,
      boolean usePhoneskyUpdater,
      boolean useSelfUpdate,
      boolean forcePlayServicesUpdateOnCheckinFailure,
      boolean isDownloadPhoneskyPin) {
    this.preferredPlayStoreVersion = preferredPlayStoreVersion;
    this.checkPlayServices = checkPlayServices;
    this.preferredPlayServicesVersion = preferredPlayServicesVersion;
    this.enableWorkAccountAuthenticator = enableWorkAccountAuthenticator;
    this.useAuthenticatedPackageUpdate = useAuthenticatedPackageUpdate;
    this.usePhoneskyUpdater = usePhoneskyUpdater;
    this.useSelfUpdate = useSelfUpdate;
    this.forcePlayServicesUpdateOnCheckinFailure = forcePlayServicesUpdateOnCheckinFailure;
    this.isDownloadPhoneskyPin = isDownloadPhoneskyPin;
  }

  public static class Builder {
    /**
     * Has no initializer, so it starts false.
     */
    private boolean useAuthenticatedPackageUpdate;

    /**
     * Builder defaults, used for any option left unchanged; this field feeds
     * preferredPlayStoreVersion.
     */
    private int preferredPlayVersion = 83301700;
    private int preferredPlayServicesVersion = 12800000;
    private boolean checkPlayServices = true;
    private boolean enableWorkAccountAuthenticator = true;
    private boolean usePhoneskyUpdater = false;
    private boolean useSelfUpdate = false;
    private boolean forcePlayServicesUpdateOnCheckinFailure = true;
    private boolean isDownloadPhoneskyPin = false;

    /**
     * Arguments follow the private constructor's parameter order, not the field order:
     * preferredPlayVersion comes first as preferredPlayStoreVersion, and
     * forcePlayServicesUpdateOnCheckinFailure comes before isDownloadPhoneskyPin.
     */
    public WorkingEnvironmentOptions build() {
      return new WorkingEnvironmentOptions(preferredPlayVersion,
          checkPlayServices,
          preferredPlayServicesVersion,
          enableWorkAccountAuthenticator,
          useAuthenticatedPackageUpdate,
          usePhoneskyUpdater,
          useSelfUpdate,
          forcePlayServicesUpdateOnCheckinFailure,
          isDownloadPhoneskyPin);
    }
  }
}
