/*
 * Inflates the top bar layout and exposes its parts to the package so that TopBar and its buttons
 * can wire them. It applies the style in updateStyle, switches the background and the left icon on
 * request, and fades the whole bar in or out. A single animator field lets a new fade cancel a
 * hide still running.
 */
package ru.dalviza.sotalcloud.Menu.TopBar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.AppDecisionConfig;
import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.Style.ViewService;
import ru.dalviza.sotalcloud.Utility.View.ColorImageView;
import ru.dalviza.sotalcloud.Utility.View.SimpleAnimationListener;

public class TopBarView extends BaseLayoutView {
    @NonNull
    final TextView titleLabel;
    @NonNull
    final ImageView titleImageView;
    @NonNull
    final ViewGroup titleContainer;
    @NonNull
    final ColorImageView leftButton;
    @NonNull
    final View leftButtonContainer;
    @NonNull
    final View rightButtonContainer;

    @Nullable
    private ViewPropertyAnimator animator;

    public TopBarView(@NonNull Context context) {
        super(context, R.layout.top_bar);

        titleLabel = findViewById(R.id.title_label);
        titleImageView = findViewById(R.id.title_image);
        titleContainer = findViewById(R.id.title_container);
        leftButton = findViewById(R.id.left_button);
        leftButtonContainer = findViewById(R.id.left_button_container);
        rightButtonContainer = findViewById(R.id.action_container);
    }

    //style

    @Override
    protected void updateStyle() {
        super.updateStyle();
        // The image comes from the top bar style. The color comes from the app resource color when
        // the config flag is set, otherwise from the style.
        setBackground(R.id.background, style.getTopBar().backgroundImage(), AppDecisionConfig.forceAndroidResBackgroundColors ? getResources().getColor(R.color.mainBackgroundColor) : style.getGeneral().backgroundColor());

        ViewService.changeViewSize(this, null, style.getTopBar().height());

        style.getTopBar().updateTitleLabel(context, titleLabel);

        // Only the tint is set here; the icon drawable itself is chosen by setDefaultLeftIcon or
        // setRootLeftIcon.
        leftButton.setColor(style.getGeneral().activeColor());

        updateTitleMargins();
    }


    void updateTitleMargins() {
    }

    //background

    void setDefaultBackground() {
        findViewById(R.id.background).setVisibility(VISIBLE);
    }

    void setPlayerBackground() {
        // INVISIBLE rather than GONE, so the background keeps its space in the layout while it is
        // not drawn.
        findViewById(R.id.background).setVisibility(INVISIBLE);
    }

    //left button

    void setDefaultLeftIcon() {
        Drawable drawable = context.getResources().getDrawable(R.drawable.back);
        leftButton.setImageDrawable(drawable);
    }

    void setRootLeftIcon() {
        Drawable drawable = context.getResources().getDrawable(R.drawable.menu);
        leftButton.setImageDrawable(drawable);
    }

    //show

    public void hide(long duration) {
        if (animator != null) {
            animator.cancel();
        }
        // When the fade ends the bar becomes GONE, so it stops taking layout space and touches.
        animator = animate().alpha(0).setDuration(duration).setListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd() {
                setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    public void show(long duration) {
        if (animator != null) {
            animator.cancel();
        }
        // Made visible first, because a GONE view would not show the alpha change.
        setVisibility(View.VISIBLE);
        // The listener is cleared because View.animate() returns the same animator each time;
        // otherwise the hide listener would still set the bar to GONE when this fade ends.
        animate().alpha(1).setDuration(duration).setListener(null).start();
    }
}
