/*
 * Linear search that reports whether any element of an array equals a given object.
 */
package ru.dalviza.sotalcloud.Utility.Data;

public class Arrays {
    public static boolean listContains(Object[] list, Object object) {
        for (Object item : list)
            if (item.equals(object)) return true;

        return false;
    }
}
