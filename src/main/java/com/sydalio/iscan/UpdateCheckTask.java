/*
 * Main-thread task that AppUpdateManager.checkUpdate queues when the update client exists, chosen
 * by kind; kind 3 is the one the app uses. It asks the update client to check, with an
 * UpdateCallback of kind 0, so a found update is recorded and, when showPrompt is set, offered in
 * a dialog first. Other kinds do nothing.
 */
package com.sydalio.iscan;

public final class UpdateCheckTask implements Runnable {
    public final int kind;
    public final AppUpdateManager manager;
    public final boolean showPrompt;

    public UpdateCheckTask(AppUpdateManager manager, boolean showPrompt, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.showPrompt = showPrompt;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 3:
                this.manager.updateClient.checkAppUpdate(this.manager.activity, new UpdateCallback(this.manager, this.showPrompt, 0));
                return;
            default:
                return;
        }
    }
}
