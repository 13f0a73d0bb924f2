/*
 * Layout view for a panel block. It inflates the panel_container layout and holds the title label,
 * the action button and the container for child panel views, and it hides the header when both the
 * title and the button text are empty. Styling reads the block and general sections of the style
 * to set backgrounds, text, margins, header height and underline thickness. During measurement the
 * whole view collapses when its container is nearly empty.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Block;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.AppDecisionConfig;
import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.Style.ViewService;

public class PanelContainerView extends BaseLayoutView {
    @NonNull
    private final TextView titleLabel;
    @NonNull
    private final TextView titleButton;
    /**
     * Looked up lazily by panelContainer and cached there.
     */
    ViewGroup container;

    public PanelContainerView(@NonNull Context context) {
        super(context, R.layout.panel_container);

        titleLabel = findViewById(R.id.title_label);
        titleButton = findViewById(R.id.button);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
        // Each text change checks header visibility again, so clearing both texts hides the
        // header.
        updateHeader();
    }

    public void setButtonTitle(String title) {
        titleButton.setText(title);
        updateHeader();
    }

    public void setButtonAction(@NonNull Runnable action) {
        // The runnable replaces any click listener set earlier on the button.
        titleButton.setOnClickListener(view -> action.run());
    }

    private void updateHeader() {
        View header = findViewById(R.id.header);
        if (titleLabel.getText().toString().isEmpty() && titleButton.getText().toString().isEmpty()) {
            header.setVisibility(GONE);
        } else {
            header.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With under 50 px of content, for example a container with no panels measuring 0, the
        // whole block reports height 0 and takes no space, while its width is kept.
        if (panelContainer().getMeasuredHeight() < 50) {
            setMeasuredDimension(getMeasuredWidth(), 0);
        }
    }

    @NonNull
    public ViewGroup panelContainer() {
        if (container == null) {
            container = findViewById(R.id.container);
        }
        return container;
    }

    @Override
    protected void updateStyle() {
        super.updateStyle();

        // When the config flag is set, the Android resource color replaces the style's general
        // background color behind the block.
        setBackground(R.id.background,
                style.getBlock().backgroundImage(),
                AppDecisionConfig.forceAndroidResBackgroundColors ? getResources().getColor(R.color.mainBackgroundColor) : style.getGeneral().backgroundColor());
        setBackground(R.id.title_background,
                style.getBlock().titleBackgroundImage(),
                0);

        TextView titleLabel = findViewById(R.id.title_label);
        style.getBlock().updateTitle(context, titleLabel);

        ViewService.changeViewMargins(findViewById(R.id.title_container),
                new Rect(0, style.getBlock().titleTopMargin(), 0, style.getBlock().titleBottomMargin()));

        style.getBlock().updateActionLabel(context, titleButton);
        titleButton.setBackground(style.getBlock().actionDrawable());
        titleButton.setTextColor(style.getGeneral().activeColor());

        View header = findViewById(R.id.header);
        ViewService.changeViewSize(header, null, style.getBlock().height());
        ViewService.changeViewMargins(header,
                new Rect(style.getBlock().leftMargin(),
                        style.getBlock().topMargin(),
                        style.getBlock().rightMargin(),
                        style.getBlock().bottomMargin()));

        View titleUnderline = findViewById(R.id.title_underline);
        titleUnderline.setBackgroundColor(style.getBlock().titleUnderlineColor());
        ViewService.changeViewSize(titleUnderline, null, style.getBlock().titleUnderlineThickness());

        // The placeholder gets the same thickness as the underline, and
        // setTitleUnderlineVisibility shows or hides both together.
        View titleUnderlinePlaceholder = findViewById(R.id.underline_placeholder);
        ViewService.changeViewSize(titleUnderlinePlaceholder, null, style.getBlock().titleUnderlineThickness());
    }

    public void setTitleUnderlineVisibility(boolean isVisible) {
        findViewById(R.id.title_underline).setVisibility(isVisible ? VISIBLE : GONE);
        findViewById(R.id.underline_placeholder).setVisibility(isVisible ? VISIBLE : GONE);
    }
}
