/*
 * TextView that turns on touch filtering for obscured windows and sets its text color at
 * construction. The color comes from a resource when the config flag forces resource colors, and
 * from the current style's primary text color otherwise.
 */
package ru.dalviza.sotalcloud.Utility.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.AppDecisionConfig;
import ru.dalviza.sotalcloud.BaseActivity;
import ru.dalviza.sotalcloud.R;

public class StyledTextView extends TextView {

    public StyledTextView(Context context) {
        this(context, null);
    }

    public StyledTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyledTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setFilterTouchesWhenObscured(true);

        updateTextColorFromStyle();
    }

    /**
     * Package-private, and the constructor runs it once, so a later style change reaches the view
     * only if code in this package calls it again.
     */
    void updateTextColorFromStyle() {
        if(AppDecisionConfig.forceAndroidResBackgroundColors) {
            setTextColor(getContext().getResources().getColor(R.color.mainTextColor));
        } else {
            setTextColor(BaseActivity.Companion.getBaseActivityStyle().getGeneral().primaryTextColor());
        }
    }

}
