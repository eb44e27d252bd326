/*
 * Stand-in for the Huawei update SDK's ApkUpgradeInfo, which is not served. The app only passes it
 * around and reads it back from a result intent as a Serializable extra; the stand-in update
 * client never creates one.
 */
package com.huawei.updatesdk.service.appmgr.bean;

import java.io.Serializable;

public class ApkUpgradeInfo implements Serializable {
}
