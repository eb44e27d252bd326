/*
 * Runs update checks for one activity through the update SDK. The constructor initialises the apps
 * client by reflection, trying init() and then init(AppParams), and keeps the update client, or
 * null when it cannot be obtained. checkUpdate queues the check on the main thread when a client
 * exists; otherwise it calls the SDK's checkAppUpdate reflectively with an UpdateCallback of kind
 * 1. updateInfo is written by UpdateCallback and read by UpdateTask. Failures on the reflective
 * paths end in UpdateTask action 1, which opens the store listing.
 */
package com.sydalio.iscan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.hms.jos.AppParams;
import com.huawei.hms.jos.AppUpdateClient;
import com.huawei.hms.jos.JosApps;
import com.huawei.hms.jos.JosAppsClient;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public final class AppUpdateManager {
    public final AppCompatActivity activity;
    public final AppUpdateClient updateClient;
    public ApkUpgradeInfo updateInfo;

    public static void startUpdate(AppUpdateManager appUpdateManager, ApkUpgradeInfo apkUpgradeInfo) {
        boolean sdkPresent = false;
        try {
            Class.forName("com.huawei.updatesdk.service.otaupdate.UpdateSdkAPI");
            sdkPresent = true;
        } catch (Throwable ignored) {
        }
        try {
            if (sdkPresent) {
                Class<?> cls = Class.forName("com.huawei.updatesdk.service.otaupdate.UpdateSdkAPI");
                // getMethod matches parameter types exactly, so the lookup uses the info's runtime
                // class; a null info or any lookup or invoke failure falls back to the store
                // listing.
                cls.getMethod("startUpdate", Context.class, apkUpgradeInfo.getClass()).invoke(null, appUpdateManager.activity, apkUpgradeInfo);
                return;
            }
            runOnMainThread(new UpdateTask(appUpdateManager, 1));
        } catch (Throwable e) {
            runOnMainThread(new UpdateTask(appUpdateManager, 1));
        }
    }

    public AppUpdateManager(AppCompatActivity appCompatActivity) {
        AppUpdateClient appUpdateClient;
        this.activity = appCompatActivity;
        try {
            JosAppsClient josAppsClient = JosApps.getJosAppsClient(appCompatActivity);
            try {
                josAppsClient.getClass().getMethod("init", new Class[0]).invoke(josAppsClient, new Object[0]);
            } catch (NoSuchMethodException noInit) {
                // Fall back to init(AppParams), building the params through AppParams' nested Builder
                Class<?> builderClass = null;
                for (Class<?> nested : AppParams.class.getDeclaredClasses()) {
                    if ("Builder".equals(nested.getSimpleName())) {
                        builderClass = nested;
                        break;
                    }
                }
                Object params = null;
                if (builderClass != null) {
                    // The Builder is built with its no-arg constructor; when none is found, init
                    // receives null params. Any failure here is swallowed and construction
                    // continues.
                    Object builder = builderClass.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                    params = builderClass.getMethod("build", new Class[0]).invoke(builder, new Object[0]);
                }
                josAppsClient.getClass().getMethod("init", AppParams.class).invoke(josAppsClient, params);
            }
        } catch (Throwable ignored) {
        }
        try {
            appUpdateClient = JosApps.getAppUpdateClient(this.activity);
        } catch (Throwable e) {
            appUpdateClient = null;
        }
        this.updateClient = appUpdateClient;
    }

    public static void runOnMainThread(Runnable runnable) {
        // Runs inline when already on the main thread, so callers there see the effect at once;
        // other threads, including ones without a looper, post to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public final void checkUpdate(boolean showPrompt) {
        if (this.updateClient != null) {
            runOnMainThread(new UpdateCheckTask(this, showPrompt, 3));
            return;
        }
        checkUpdateViaSdk(showPrompt);
    }

    public final void checkUpdateViaSdk(boolean showPrompt) {
        try {
            Class.forName("com.huawei.updatesdk.service.otaupdate.UpdateSdkAPI");
            Class<?> cls = Class.forName("com.huawei.updatesdk.service.otaupdate.UpdateSdkAPI");
            cls.getMethod("checkAppUpdate", Context.class, CheckUpdateCallBack.class).invoke(null, this.activity, new UpdateCallback(this, showPrompt, 1));
        } catch (Throwable e) {
            // Any failure, such as the SDK class being absent, opens the store listing whatever
            // showPrompt is.
            runOnMainThread(new UpdateTask(this, 1));
        }
    }
}
