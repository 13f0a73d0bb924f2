/*
 * Turns a loosely formatted color string into an Android color int, and returns 0 when the input
 * is null or cannot be parsed. Before parsing it strips spaces, upper-cases the text and adds a
 * missing '#'.
 */
package ru.dalviza.sotalcloud.Utility.Style;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

@SuppressWarnings({"UnnecessaryLocalVariable", "WeakerAccess"})
public class ColorParser
{

    public ColorParser()
    {
    }

    @ColorInt
    public static int parse(@Nullable String value)
    {
        if(value == null)
        {
            return 0;
        }

        try
        {
            // Example: "11 22 33 44" becomes "#11223344" (length 9), then "#" + "44" + "112233"
            // gives "#44112233". "#ABC" is shorter than 8 and passes through unchanged. A parsed
            // transparent black also yields 0, the same value as a failure.
            value = value.replace(" ","").toUpperCase();
            //noinspection StringConcatenationMissingWhitespace
            value = (value.startsWith("#")) ? value : "#"+value;
            // RRGGBBAA -> AARRGGBB
            value = (value.length() < 8) ? value : value.substring(0,value.length()-8) + value.substring(value.length()-2) + value.substring(value.length()-8,value.length()-2);
        }
        catch(Throwable ignore)
        {
            return 0;
        }
        try
        {
            int result = Color.parseColor(value);
            return result;
        }
        catch(Exception ignore)
        {
        }
        return 0;
    }
}
