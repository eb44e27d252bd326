/*
 * Dialog button handler chosen by a type code: consent decline, two update actions, closing the
 * image-processing screen, and cancelling PDF processing for any other code. Both update cases
 * first check the checker's cached upgrade info.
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
            case 0:
                CameraActivity.onConsentDeclined((CameraActivity) this.target, dialogInterface, which);
                return;
            // If an upgrade is already known, the update dialog is shown at once; otherwise a new
            // check is requested with true. Any Throwable is swallowed, so a failure here cannot
            // crash the click.
            case 1: {
                UpdateCallback updateCallback = (UpdateCallback) this.target;
                try {
                    UpdateChecker updateChecker = updateCallback.checker;
                    ApkUpgradeInfo upgradeInfo = updateChecker.upgradeInfo;
                    if (upgradeInfo != null) {
                        updateChecker.updateClient.showUpdateDialog(updateChecker.context, upgradeInfo, false);
                    } else {
                        updateChecker.requestUpdateCheck(true);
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
                    UpdateChecker updateChecker = updateCallback.checker;
                    ApkUpgradeInfo upgradeInfo = updateChecker.upgradeInfo;
                    if (upgradeInfo != null) {
                        UpdateChecker.startUpdate(updateChecker, upgradeInfo);
                    } else {
                        updateChecker.requestUpdateCheckAndStart(true);
                    }
                } catch (Throwable e) {
                }
                return;
            }
            case 3:
                ((ImageProcessActivity) ((androidx.fragment.app.s0_2) this.target).b).finish();
                return;
            default:
                PdfCreatorActivity.onProcessingCancelClick((PdfCreatorActivity) this.target, dialogInterface, which);
                return;
        }
    }
}
