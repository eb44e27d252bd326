/*
 * Keeps app-wide options in one private SharedPreferences file and reads them through static
 * getters. Each getter returns a fixed default when no value is saved or the store cannot be
 * reached. The store handle is a static field shared by every instance. The constructor sets it,
 * and otherwise the getters fill it lazily from the running Application, found by reflection.
 * Setters are instance methods that write through that handle, and apply() saves asynchronously.
 */
package com.sydalio.iscan;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;

public class GlobalSettings {
    private static final String PREF_NAME = "global_settings";
    private static final String KEY_AUTO_PROCESS = "auto_process";
    private static final String KEY_AUTO_PROCESS2 = "auto_process2";
    private static final String KEY_TRY_CORRECT_TEXT = "try_correct_text";

    // 设置项的键
    private static final String KEY_MAX_IMAGE_SIZE = "max_image_size";
    private static final String KEY_DEFAULT_PAPER = "default_paper_texture";
    private static final String KEY_MAX_SPOT_SIZE = "max_spot_size";
    private static final String KEY_AUTO_PROCESS_MODE = "auto_process_mode";
    private static final String KEY_VOICE_SENSITIVITY = "voice_sensitivity";
    private static final String KEY_UPDATE_AVAILABLE = "update_available";
    private static final String KEY_AGREE_STATUS = "agree_status";

    // 同意状态：0=未选，1=同意，-1=拒绝
    public static final int AGREE_UNKNOWN = 0;
    public static final int AGREE_AGREED = 1;
    public static final int AGREE_DISAGREED = -1;
    /**
     * Shared by all instances and all static getters. It stays null until the constructor runs or
     * ensurePrefs finds an application context.
     */
    private static SharedPreferences prefs;

    /**
     * Overwrites the shared handle on every construction. The name and mode are always the same,
     * so every handle opens the same file.
     */
    public GlobalSettings(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * If no context is found, prefs stays null and the getters use their defaults. The next call
     * tries the lookup again.
     */
    private static void ensurePrefs() {
        if (prefs == null) {
            Context ctx = getAppContextSafely();
            if (ctx != null) {
                prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            }
        }
    }

    /**
     * Returns AGREE_UNKNOWN (0) both when nothing was saved and when the store is unreachable.
     */
    public static int getAgreeStatus() {
        ensurePrefs();
        return prefs == null ? AGREE_UNKNOWN : prefs.getInt(KEY_AGREE_STATUS, AGREE_UNKNOWN);
    }

    /**
     * Looks up the current Application by reflection. It tries ActivityThread.currentApplication
     * first, then AppGlobals.getInitialApplication. Any Throwable, such as a missing class or
     * method, is swallowed and the next route is tried; if both fail, it returns null.
     */
    private static Context getAppContextSafely() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentApp = activityThread.getMethod("currentApplication");
            // The target method is static, so invoke takes null as its target. A null or
            // non-Application result falls through to the second route.
            Object app = currentApp.invoke(null);
            if (app instanceof Application) {
                return ((Application) app).getApplicationContext();
            }
        } catch (Throwable ignored) {
        }
        try {
            Class<?> appGlobals = Class.forName("android.app.AppGlobals");
            Method getInitial = appGlobals.getMethod("getInitialApplication");
            Object app2 = getInitial.invoke(null);
            if (app2 instanceof Application) {
                return ((Application) app2).getApplicationContext();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Auto-processing defaults to on, both when no value is saved and when there is no store.
     */
    public static boolean isAutoProcessEnabled() {
        ensurePrefs();
        return prefs == null ? true : prefs.getBoolean(KEY_AUTO_PROCESS, true);
    }

    public static boolean isAutoProcess2Enabled() {
        ensurePrefs();
        return prefs == null ? true : prefs.getBoolean(KEY_AUTO_PROCESS2, true);
    }

    public static boolean isTryCorrectTextEnabled() {
        ensurePrefs();
        return prefs == null ? false : prefs.getBoolean(KEY_TRY_CORRECT_TEXT, false);
    }

    public static int getMaxImageSize() {
        ensurePrefs();
        return prefs == null ? 4096 : prefs.getInt(KEY_MAX_IMAGE_SIZE, 4096);
    }

    public static String getDefaultPaperTexture() {
        ensurePrefs();
        return prefs == null ? "" : prefs.getString(KEY_DEFAULT_PAPER, "");
    }

    public static int getMaxSpotSize() {
        ensurePrefs();
        return prefs == null ? 50 : prefs.getInt(KEY_MAX_SPOT_SIZE, 50);
    }

    /**
     * The default mode string is the same one that setAutoProcessMode stores when given null.
     */
    public static String getAutoProcessMode() {
        ensurePrefs();
        return prefs == null ? "自动" : prefs.getString(KEY_AUTO_PROCESS_MODE, "自动");
    }

    public static float getVoiceSensitivity() {
        ensurePrefs();
        return prefs == null ? 0.8f : prefs.getFloat(KEY_VOICE_SENSITIVITY, 0.8f);
    }

    public static boolean isUpdateAvailable() {
        ensurePrefs();
        return prefs == null ? false : prefs.getBoolean(KEY_UPDATE_AVAILABLE, false);
    }

    /**
     * Saves the status as given, without checking it against the three AGREE_ constants.
     */
    public void setAgreeStatus(int status) {
        prefs.edit().putInt(KEY_AGREE_STATUS, status).apply();
    }

    public void setAutoProcessEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_PROCESS, enabled).apply();
    }

    public void setAutoProcess2Enabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_PROCESS2, enabled).apply();
    }

    public void setTryCorrectTextEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_TRY_CORRECT_TEXT, enabled).apply();
    }

    public void setMaxImageSize(int size) {
        prefs.edit().putInt(KEY_MAX_IMAGE_SIZE, size).apply();
    }

    /**
     * Null is saved as an empty string, which matches the getter's default.
     */
    public void setDefaultPaperTexture(String texture) {
        prefs.edit().putString(KEY_DEFAULT_PAPER, texture == null ? "" : texture).apply();
    }

    public void setMaxSpotSize(int size) {
        prefs.edit().putInt(KEY_MAX_SPOT_SIZE, size).apply();
    }

    public void setAutoProcessMode(String mode) {
        prefs.edit().putString(KEY_AUTO_PROCESS_MODE, mode == null ? "自动" : mode).apply();
    }

    /**
     * Clamps the value into 0.6 to 1.0 before saving. For example, 1.3 saves 1.0, 0.2 saves 0.6,
     * and 0.75 is kept as is. The getter's default of 0.8 lies inside this range.
     */
    public void setVoiceSensitivity(float sensitivity) {
        float v = Math.max(0.6f, Math.min(1.0f, sensitivity));
        prefs.edit().putFloat(KEY_VOICE_SENSITIVITY, v).apply();
    }

    public void setUpdateAvailable(boolean available) {
        prefs.edit().putBoolean(KEY_UPDATE_AVAILABLE, available).apply();
    }
}
