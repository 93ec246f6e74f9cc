package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class disables syncing for accounts added during enrollment.
 */
public class DisableEnrollerAccountSyncHelper {
  private final AccountManager accountManager;
  private final DevicePolicyManagerHelper devicePolicyManagerHelper;

  public DisableEnrollerAccountSyncHelper(Context context) {
    this.accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    this.devicePolicyManagerHelper = new DevicePolicyManagerHelper(context);
  }

  private List<Account> getEnrollerAccounts() {
    List<Account> enrollerAccounts = new ArrayList<Account>();
    // Only accounts of the "com.google" type are considered; other account types keep their sync
    // settings.
    for (Account account : accountManager.getAccountsByType("com.google")) {
      // Accounts whose name contains an "@" are treated as non-enroller accounts.
      if (!account.name.contains("@")) {
        enrollerAccounts.add(account);
      } else {
        Log.w("dpcsupport", "Skipping disable sync for non-enroller account: " + account.name);
      }
    }
    return enrollerAccounts;
  }

  private boolean shouldDisableSync() {
    return devicePolicyManagerHelper.isDeviceOwner();
  }

  /**
   * Disables syncing for accounts added during enrollment if the device is a device owner.
   */
  public void disableSyncIfNecessary() {
    // Only a device owner changes sync; profile owners and unmanaged apps return without touching
    // any account.
    if (!shouldDisableSync()) {
      return;
    }
    List<Account> enrollerAccounts = getEnrollerAccounts();
    // Without enroller accounts the sync adapter list is not read at all.
    if (enrollerAccounts.isEmpty()) {
      return;
    }
    Log.i("dpcsupport", "Attempt to disable sync of enroller accounts");
    // Every sync adapter of the "com.google" account type is turned off for each enroller account,
    // so with A accounts and T such adapters there are A × T setIsSyncable calls, e.g. 2 accounts
    // and 5 adapters give 10.
    for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes()) {
      if (!"com.google".equals(type.accountType)) {
        continue;
      }
      for (Account account : enrollerAccounts) {
        Log.i("dpcsupport", "Disabling account " + account.name + " from syncing " + type.authority);
        // 0 marks the account as not syncable for this authority.
        ContentResolver.setIsSyncable(account, type.authority, 0);
      }
    }
  }
}
