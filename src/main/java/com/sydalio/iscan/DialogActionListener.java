/*
 * Dialog button handler chosen by a type code: two update actions (1, 2) and closing the
 * image-processing screen (3); other codes do nothing. Both update cases first check the update
 * manager's cached upgrade info.
 */
package com.sydalio.iscan;

import android.content.DialogInterface;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int type;
    public final Object target;

    public DialogActionListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.type) {
            // If an upgrade is already known, the update dialog is shown at once; otherwise a new
            // check is requested with true. Any Throwable is swallowed, so a failure here cannot
            // crash the click.
            case 1: {
                UpdateCallback updateCallback = (UpdateCallback) this.target;
                try {
                    AppUpdateManager updateChecker = updateCallback.manager;
                    ApkUpgradeInfo upgradeInfo = updateChecker.updateInfo;
                    if (upgradeInfo != null) {
                        updateChecker.updateClient.showUpdateDialog(updateChecker.activity, upgradeInfo, false);
                    } else {
                        updateChecker.checkUpdate(true);
                    }
                } catch (Throwable e) {
                }
                return;
            }
            // Same pattern as case 1, but a known upgrade starts the update directly and an
            // unknown one requests a check followed by the start.
            case 2: {
                UpdateCallback updateCallback = (UpdateCallback) this.target;
                try {
                    AppUpdateManager updateChecker = updateCallback.manager;
                    ApkUpgradeInfo upgradeInfo = updateChecker.updateInfo;
                    if (upgradeInfo != null) {
                        AppUpdateManager.startUpdate(updateChecker, upgradeInfo);
                    } else {
                        updateChecker.checkUpdateViaSdk(true);
                    }
                } catch (Throwable e) {
                }
                return;
            }
            case 3:
                ((ImageProcessActivity) ((ImageProcessBackCallback) this.target).activity).finish();
                return;
            default:
                return;
        }
    }
}
