/*
 * UI helpers for tinting the cast button icon and for stripping formatting from phone numbers.
 */
package ru.dalviza.sotalcloud.Utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.R;
import androidx.mediarouter.app.MediaRouteButton;

public class UIUtility {

    public static void fixMediaRouteButton(Context context, MediaRouteButton mediaRouteButton, String color){
        Context mediaRouteButtonContext = new ContextThemeWrapper(context, ru.dalviza.sotalcloud.R.style.Theme_MediaRouter);
        // R here is the mediarouter library's R, used for its styleable; the app's theme and
        // attribute are named with the full package. The array must be recycled only after the
        // drawable is read.
        TypedArray typedArray = mediaRouteButtonContext.obtainStyledAttributes(null, R.styleable.MediaRouteButton, ru.dalviza.sotalcloud.R.attr.mediaRouteButtonStyle, 0);
        // index of the external route enabled drawable in the MediaRouteButton styleable
        Drawable drawable = typedArray.getDrawable(2);
        typedArray.recycle();

        // Color.parseColor accepts strings such as "#FF0000" and throws IllegalArgumentException
        // for unknown ones. The tint is applied even when the button is null.
        DrawableCompat.setTint(drawable,Color.parseColor(color));
        if(mediaRouteButton!=null){
            mediaRouteButton.setRemoteIndicatorDrawable(drawable);
        }
    }
    static String[] removeSymbols = {" ", "(", ")", "-", "+"};
    /**
     * Removes spaces, parentheses, dashes and plus signs, so "+1 (23) 45-6" becomes "123456"; null
     * yields an empty string.
     */
    public static String preparePhoneNumForNar(String phone) {
        if (phone == null)
            return "";

        for (String temp : removeSymbols)
            phone = phone.replace(temp, "");

        return phone;
    }
}
