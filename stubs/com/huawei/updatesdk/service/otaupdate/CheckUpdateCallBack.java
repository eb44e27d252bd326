/*
 * Stand-in for the Huawei update SDK's CheckUpdateCallBack, which is not served: the four results
 * an update check reports, implemented by UpdateCallback.
 */
package com.huawei.updatesdk.service.otaupdate;

import android.content.Intent;

public interface CheckUpdateCallBack {
    void onUpdateInfo(Intent intent);

    void onMarketInstallInfo(Intent intent);

    void onMarketStoreError(int responseCode);

    void onUpdateStoreError(int responseCode);
}
