/*
 * Stand-in for the HMS JOS SDK's AppUpdateClient, which is not served. checkAppUpdate makes no
 * network call: it answers at once through the callback with a result intent that carries no
 * upgrade info, i.e. "no update". showUpdateDialog has nothing to show and does nothing.
 */
package com.huawei.hms.jos;

import android.content.Context;
import android.content.Intent;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class AppUpdateClient {
    /** The SDK's status code for a check that found no upgrade. */
    public static final int NO_UPGRADE_INFO = 3;

    public void checkAppUpdate(Context context, CheckUpdateCallBack callback) {
        Intent result = new Intent();
        result.putExtra("status", NO_UPGRADE_INFO);
        callback.onUpdateInfo(result);
    }

    public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean forceUpdate) {
    }
}
