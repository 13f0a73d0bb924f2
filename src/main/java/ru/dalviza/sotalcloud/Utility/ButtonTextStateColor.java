/*
 * Color list for button text: focused or pressed uses inactiveColor, and any other state uses
 * activeColor. The empty state set matches everything, so it must stay last, because
 * ColorStateList picks the first matching entry.
 */
package ru.dalviza.sotalcloud.Utility;

import android.content.res.ColorStateList;

import androidx.annotation.ColorInt;

public class ButtonTextStateColor extends ColorStateList {

    public ButtonTextStateColor(@ColorInt int activeColor, @ColorInt int inactiveColor) {
        super(new int [][]{
                        new int []{android.R.attr.state_focused},
                        new int []{android.R.attr.state_pressed},
                        new int []{}
                },
                new int [] {
                        inactiveColor,
                        inactiveColor,
                        activeColor
                });
    }
}
