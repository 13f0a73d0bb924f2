/*
 * AppCompatTextView that can take its text color from the current style's primary text color.
 */
package ru.dalviza.sotalcloud.Utility.View;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import ru.dalviza.sotalcloud.BaseActivity;

public class TextViewForCastElement extends AppCompatTextView {

    public TextViewForCastElement(Context context) {
        this(context, null);
        // Only the context-only constructor applies the style color; instances built with
        // attributes, as when inflated from XML, keep the color their attributes give.
        updateTextColorFromStyle();
    }

    public TextViewForCastElement(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewForCastElement(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void updateTextColorFromStyle() {
        setTextColor(BaseActivity.Companion.getBaseActivityStyle().getGeneral().primaryTextColor());
    }

}
