/*
 * Work item that AppUpdateManager runs on the main thread, chosen by action. Action 0 shows the
 * update dialog for an already-found update, or starts a prompting check when none is known. Any
 * other action opens the app's store listing, trying three intents in turn.
 */
package com.sydalio.iscan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;

public final class UpdateTask implements Runnable {
    public final int action;
    public final AppUpdateManager manager;

    public UpdateTask(AppUpdateManager manager, int action) {
        this.action = action;
        this.manager = manager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0: {
                ApkUpgradeInfo info = manager.updateInfo;
                // updateInfo is filled in by UpdateCallback when a check finds an update.
                if (info != null) {
                    try {
                        // Failures showing the dialog, such as a missing update client, are
                        // swallowed.
                        manager.updateClient.showUpdateDialog(manager.activity, info, false);
                    } catch (Throwable ignored) {
                    }
                } else {
                    // With true, a found update is acted on rather than only recorded.
                    manager.checkUpdate(true);
                }
                return;
            }
            default: {
                Context context = this.manager.activity;
                // Try the Huawei AppGallery page, then any market, then an AppGallery search
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("appmarket://details?id=com.sydalio.iscan"));
                    intent.setPackage("com.huawei.appmarket");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // startActivity throws when no installed app handles the intent, which moves
                    // on to the next, more general intent.
                    context.startActivity(intent);
                } catch (Throwable e) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.sydalio.iscan"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Generic market URI without a package, so any store app may open it.
                        context.startActivity(intent);
                    } catch (Throwable e1) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("appmarket://search?q=com.sydalio.iscan"));
                            intent.setPackage("com.huawei.appmarket");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Throwable e2) {
                        }
                    }
                }
                // When all three intents fail, the task ends silently.
                return;
            }
        }
    }
}
