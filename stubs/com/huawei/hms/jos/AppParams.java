/*
 * Stand-in for the HMS JOS SDK's AppParams, which is not served. AppUpdateManager only names the
 * type when it looks up init(AppParams) reflectively; the stand-in has no members.
 */
package com.huawei.hms.jos;

public class AppParams {
}
