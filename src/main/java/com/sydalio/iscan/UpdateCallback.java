/*
 * Receives update-check results from the update SDK on behalf of AppUpdateManager. When the result
 * intent carries an ApkUpgradeInfo, it is stored in the manager's updateInfo and the availability
 * flag is saved through GlobalSettings. Otherwise both are cleared, and a null intent changes
 * nothing. When showPrompt is set, kind decides what follows a found update: kind 0 asks first in
 * a dialog, and any other kind starts the update straight away. The install callback follows the
 * same kind split, and the error callbacks do nothing.
 */
package com.sydalio.iscan;

import android.app.AlertDialog;
import android.content.Intent;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import java.io.Serializable;

public final class UpdateCallback implements CheckUpdateCallBack {
    public final int kind;
    public final AppUpdateManager manager;
    public final boolean showPrompt;

    public UpdateCallback(AppUpdateManager appUpdateManager, boolean showPrompt, int kind) {
        this.kind = kind;
        this.manager = appUpdateManager;
        this.showPrompt = showPrompt;
    }

    @Override // com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack
    public final void onUpdateInfo(Intent intent) {
        switch (this.kind) {
            case 0:
                if (intent != null) {
                    Serializable serializableExtra = intent.getSerializableExtra("updatesdk_update_info");
                    if (serializableExtra instanceof ApkUpgradeInfo) {
                        ApkUpgradeInfo apkUpgradeInfo = (ApkUpgradeInfo) serializableExtra;
                        // Stored on the shared manager so a later UpdateTask can show the dialog
                        // without checking again.
                        this.manager.updateInfo = apkUpgradeInfo;
                        new GlobalSettings(this.manager.activity).setUpdateAvailable(true);
                        // With showPrompt false, the check is silent and only records
                        // availability.
                        if (this.showPrompt) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this.manager.activity);
                            // Not cancelable, so the dialog closes only through one of its two
                            // buttons; the negative one just dismisses.
                            builder.setTitle("发现新版本").setMessage("检测到新版本可用，是否立即更新？").setPositiveButton("立即更新", new DialogClickListener(1, this.manager, apkUpgradeInfo)).setNegativeButton("稍后再说", new DismissClickListener(0)).setCancelable(false).show();
                        }
                        return;
                    }
                    this.manager.updateInfo = null;
                    new GlobalSettings(this.manager.activity).setUpdateAvailable(false);
                }
                return;
            default:
                if (intent != null) {
                    Serializable serializableExtra = intent.getSerializableExtra("updatesdk_update_info");
                    if (serializableExtra instanceof ApkUpgradeInfo) {
                        ApkUpgradeInfo apkUpgradeInfo = (ApkUpgradeInfo) serializableExtra;
                        this.manager.updateInfo = apkUpgradeInfo;
                        new GlobalSettings(this.manager.activity).setUpdateAvailable(true);
                        if (this.showPrompt) {
                            // This path skips any dialog: startUpdate goes through the SDK if it
                            // is present, or opens the store listing.
                            AppUpdateManager.startUpdate(this.manager, apkUpgradeInfo);
                            return;
                        }
                        return;
                    }
                    // No update info in the result: forget any earlier one so UpdateTask will run
                    // a fresh check.
                    this.manager.updateInfo = null;
                    new GlobalSettings(this.manager.activity).setUpdateAvailable(false);
                    return;
                }
                return;
        }
    }

    @Override // com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack
    public final void onUpdateStoreError(int responseCode) {
    }

    @Override // com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack
    public final void onMarketInstallInfo(Intent intent) {
        switch (this.kind) {
            case 0:
                try {
                    // Kind 0 and other kinds differ only in the code passed to the install and
                    // dismiss listeners; any failure to show the dialog is swallowed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.manager.activity);
                    builder.setTitle("更新可安装").setMessage("更新包已准备就绪，是否现在安装？").setPositiveButton("安装", new DialogActionListener(1, this)).setNegativeButton("稍后", new DismissClickListener(1)).setCancelable(true).show();
                } catch (Throwable ignored) {
                }
                return;
            default:
                try {
                    // The dialog stays cancelable, so a back press or an outside touch can close
                    // it without a choice.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.manager.activity);
                    builder.setTitle("更新可安装").setMessage("更新包已准备就绪，是否现在安装？").setPositiveButton("安装", new DialogActionListener(2, this)).setNegativeButton("稍后", new DismissClickListener(2)).setCancelable(true).show();
                } catch (Throwable ignored) {
                }
                return;
        }
    }

    @Override // com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack
    public final void onMarketStoreError(int responseCode) {
    }
}
