/*
 * Stand-in for the HMS JOS SDK's JosApps, which is not served. It hands out the stand-in clients:
 * a JosAppsClient and an AppUpdateClient that always answers that there is no update.
 */
package com.huawei.hms.jos;

import android.app.Activity;
import android.content.Context;

public final class JosApps {
    private JosApps() {
    }

    public static JosAppsClient getJosAppsClient(Activity activity) {
        return new JosAppsClient();
    }

    public static AppUpdateClient getAppUpdateClient(Context context) {
        return new AppUpdateClient();
    }
}
