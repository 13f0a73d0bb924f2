/*
 * Holds the shadow settings used by the shadow views: offsets, blur radius, corner radius and
 * colour. Options compare by value, can be copied, and can be parsed from a short text form.
 */
package ru.dalviza.sotalcloud.Utility.Shadow;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.Utility.AppLog;
import ru.dalviza.sotalcloud.Utility.Device;
import ru.dalviza.sotalcloud.Utility.Style.ColorParser;

public class ShadowOption {


    /**
     * parseOption never sets this, so parsed options keep corner radius 0.
     */
    public int cornerRadius;
    public float shadowRadius;
    public float dx;
    public float dy;
    public int color = Color.BLACK;



    @Nullable
    public static ShadowOption parseOption(@Nullable String json){
        // Reads "{dx, dy, radius, c}", with c a colour: braces and spaces are removed and the text
        // is split on commas. The first three values are multiplied by Device.getScale(), so "{0,
        // 2, 4, c}" at scale 2 gives dx 0, dy 4 and radius 8. The fourth value goes to
        // ColorParser. Too few parts or an unparsable value are logged and give null.
        if (json == null){
            return null;
        }
        String[] parts = json.replace ( "{", "" )
                .replace ( "}", "" )
                .replace ( " ", "" )
                .split( "," );
        try{
            ShadowOption shadowOption = new ShadowOption();
            shadowOption.dx =Float.parseFloat ( parts[0] )*Device.getScale();
            shadowOption.dy =Float.parseFloat ( parts[1] )*Device.getScale();
            shadowOption.shadowRadius =Float.parseFloat ( parts[2] )*Device.getScale();
            shadowOption.color =ColorParser.parse ( parts[3] );
            return shadowOption;
        }catch (Exception e){
            AppLog.criticalError ( e );
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ShadowOption){
            ShadowOption shadowOption = (ShadowOption) obj;
            // Floats are compared exactly, so values that differ only by rounding count as
            // different options.
            return this.cornerRadius == shadowOption.cornerRadius
                    && this.shadowRadius == shadowOption.shadowRadius
                    && this.dx == shadowOption.dx
                    && this.dy == shadowOption.dy
                    && this.color == shadowOption.color;
        }
        return super.equals(obj);
    }

    @NonNull
    public ShadowOption copy() {
        ShadowOption option = new ShadowOption();
        option.cornerRadius = this.cornerRadius;
        option.shadowRadius = this.shadowRadius;
        option.dx = this.dx;
        option.dy = this.dy;
        option.color = this.color;
        return option;
    }
}
