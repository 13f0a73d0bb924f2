package ru.dalviza.sotalcloud.Utility;

import android.os.Build;

/**
 * The device's market name as the system reports it.
 */
public class DeviceName {
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
            return model;
        return manufacturer + " " + model;
    }
}
