/*
 * Detects once whether the app runs on a phone, tablet or TV, and caches that kind plus the
 * normalized screen size and density in static fields. init must be called before the getters,
 * which otherwise return null or zero, and later init calls do nothing. A TV result can be
 * persisted with saveDeviceKindAsTV and is then honored by every later init.
 */
package ru.dalviza.sotalcloud.Utility;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Arrays;

import ru.dalviza.sotalcloud.R;

public class Device {
    public enum Type {
        Phone,
        Tablet,
        TV
    };

    private static Type type;
    private static boolean isInit = false;

    private static int width;
    private static int height;
    private static float scale;

    /**
     * Compared against the lowercased Build.MODEL by exact equality, so entries must be lowercase
     * full model names.
     */
    static String[] tvModelsNameGuide = {
            "skystream_two",
            "db1016us",
            "neo-u9-h",
            "x96mini",
            "amazon.hardware.fire_tv"
    };

    public static void init(Context context) {
        if (isInit())
            return;
        // Set before any detection work, so a repeated call returns early even when given a
        // different Context.
        isInit = true;

        String deviceTypeName = context.getResources().getString(R.string.device_type);

        // The saved TV flag and the system checks take priority over the device_type resource,
        // which decides only between tablet and phone.
        if (isTVAsSavedKind(context) ||isTV(context)) {
            type = Type.TV;
        } else if ("tablet".equalsIgnoreCase(deviceTypeName))
            type = Type.Tablet;
        else
            type = Type.Phone;

        int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        int displayHeight = context.getResources().getDisplayMetrics().heightPixels;
        // Phones get portrait sizes and other kinds get landscape, whatever the current rotation.
        // A 1080 by 1920 display gives width 1080 and height 1920 on a phone, but width 1920 and
        // height 1080 on a tablet or TV.
        width = (type == Type.Phone ? Math.min(displayWidth, displayHeight) : Math.max(displayWidth, displayHeight));
        height = (type == Type.Phone ? Math.max(displayWidth, displayHeight) : Math.min(displayWidth, displayHeight));

        scale = context.getResources().getDisplayMetrics().density;
    }

    public static void saveDeviceKindAsTV(Context context) {
        SharedPreferences settings = context.getSharedPreferences("DeviceKindInfo", 0);
        // Writes to the same preferences file and key that isTVAsSavedKind reads; this class never
        // clears the flag.
        settings.edit().putBoolean("DeviceKindIsTVBecauseUsePressKey", true).apply();
    }

    public static boolean isTVAsSavedKind(Context context) {
        SharedPreferences settings = context.getSharedPreferences("DeviceKindInfo", 0);
        if (settings.getBoolean("DeviceKindIsTVBecauseUsePressKey", false))
            return true;
        return false;
    }

    /**
     * Checks in order the leanback and television system features, then the model list, then the
     * UI mode; the first match returns true.
     */
    public static boolean isTV(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)  || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION))
            return true;
        if (!Build.MODEL.isEmpty()) {
            String modelName = Build.MODEL.toLowerCase();
            if (Arrays.asList(tvModelsNameGuide).contains(modelName))
                return true;
        }

        UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return false;
    }

    public static boolean isInit() {
        return isInit;
    }

    public static Type getType() {
        return type;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static float getScale() {
        return scale;
    }
}
