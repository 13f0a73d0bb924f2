/*
 * EditText that takes its text colors from the app style when it is built and turns on touch
 * filtering for obscured windows. Its touch listener makes it focusable in touch mode on any
 * touch, then returns false so the EditText still handles the event itself.
 */
package ru.dalviza.sotalcloud.Utility.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.AppDecisionConfig;
import ru.dalviza.sotalcloud.BaseActivity;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.Style.StyleService;

public class StyledEditText extends EditText {

    public StyledEditText(Context context) {
        this(context, null);
    }

    public StyledEditText(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyledEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setFilterTouchesWhenObscured(true);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setFocusableInTouchMode(true);
                return false;
            }
        });

        updateTextColorFromStyle();
    }

    void updateTextColorFromStyle() {
        // The config flag picks a fixed resource color; otherwise the current style service
        // supplies the primary text color and the secondary hint color. Only the style branch sets
        // the hint color.
        if(AppDecisionConfig.forceAndroidResBackgroundColors) {
            setTextColor(getContext().getResources().getColor(R.color.mainTextColor));
        } else {
            StyleService style = BaseActivity.Companion.getBaseActivityStyle();

            setTextColor(style.getGeneral().primaryTextColor());
            setHintTextColor(style.getGeneral().secondaryTextColor());
        }
    }

}
