/*
 * Main-thread task that AppUpdateManager.checkUpdate queues when the update client exists, chosen
 * by kind; kind 3 is the one the app uses. It asks the update client to check, with an
 * UpdateCallback of kind 0, so a found update is recorded and, when showPrompt is set, offered in
 * a dialog first. Other kinds do nothing.
 */
package androidx.camera.camera2.interop;

import com.sydalio.iscan.AppUpdateManager;
import com.sydalio.iscan.UpdateCallback;

public final class c_2 implements Runnable {
    public final int kind;
    public final AppUpdateManager manager;
    public final boolean showPrompt;

    public c_2(AppUpdateManager manager, boolean showPrompt, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.showPrompt = showPrompt;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 3:
                AppUpdateManager manager = this.manager;
                manager.updateClient.checkAppUpdate(manager.activity, new UpdateCallback(manager, this.showPrompt, 0));
                return;
            default:
                return;
        }
    }
}
