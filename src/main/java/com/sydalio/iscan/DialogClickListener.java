/*
 * Single DialogInterface.OnClickListener class for three dialogs, chosen by the type code; type 0
 * does nothing. Target and payload are untyped and cast per branch, so each caller must pair the
 * code with matching objects.
 */
package com.sydalio.iscan;

import android.content.DialogInterface;

import com.huawei.hms.jos.AppUpdateClient;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final Object target;
    public final Object payload;

    public DialogClickListener(int type, Object target, Object payload) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.type) {
            case 0:
                return;
            case 1:
                // Type 1 reopens the update dialog with the upgrade info captured when this
                // listener was built; with no update client it does nothing, and any error from
                // the dialog call is ignored.
                ApkUpgradeInfo upgradeInfo = (ApkUpgradeInfo) this.payload;
                AppUpdateManager updateChecker = (AppUpdateManager) this.target;
                AppUpdateClient updateClient = updateChecker.updateClient;
                if (updateClient != null) {
                    try {
                        updateClient.showUpdateDialog(updateChecker.activity, upgradeInfo, false);
                    } catch (Throwable e) {
                    }
                }
                return;
            case 2:
                PdfListActivity.onImportConfirmed((PdfListActivity) this.target, (PdfItem) this.payload, dialogInterface, which);
                return;
            // Every type other than 0 to 2 is handled as the paper-texture choice, with payload cast
            // to the String[] of options.
            default:
                ((SettingsActivity) this.target).onPaperSelected((String[]) this.payload, dialogInterface, which);
                return;
        }
    }
}
