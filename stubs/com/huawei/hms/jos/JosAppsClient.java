/*
 * Stand-in for the HMS JOS SDK's JosAppsClient, which is not served. AppUpdateManager calls init()
 * reflectively; there is no game service to start, so it does nothing.
 */
package com.huawei.hms.jos;

public class JosAppsClient {
    public void init() {
    }
}
