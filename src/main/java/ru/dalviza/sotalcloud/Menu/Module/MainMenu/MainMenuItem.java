/*
 * A main-menu button with an icon, a label and an underline. The selection flag picks the title
 * style, the underline color and the border background. updateStyle sizes the icon, the underline
 * and the top spacer, then reapplies the selection style so that a restyle keeps the highlight.
 */
package ru.dalviza.sotalcloud.Menu.Module.MainMenu;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Menu.Panel.Item.BaseSelectionView;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.Style.ViewService;
import ru.dalviza.sotalcloud.Utility.View.ColorImageView;

public class MainMenuItem extends BaseSelectionView {
    private boolean isSelected = false;

    /**
     * Field initializers run after the super constructor, so these lookups search the view tree it
     * set up.
     */
    @NonNull public final TextView label = findViewById(R.id.label);
    @NonNull public final View underline = findViewById(R.id.underline);

    @NonNull public final ColorImageView iconView = findViewById(R.id.icon);

    public MainMenuItem(Context context) {
        super(context, R.layout.main_menu_item);
    }

    /// Style

    @Override
    protected void updateStyle() {
        super.updateStyle();

        // The icon is tinted with the general active color whether or not the item is selected.
        iconView.setColor(style.getGeneral().activeColor());
        ViewService.changeViewSize(iconView, style.getMainMenu().buttonIconSize());
        ViewService.changeViewSize(underline, null, style.getMainMenu().titleUnderlineThickness());

        ViewService.changeViewSize(findViewById(R.id.title_vertical_space), null, style.getMainMenu().titleTopMargin());

        updateSelectionStyle();
    }

    private void updateSelectionStyle() {
        if (isSelected) {
            style.getMainMenu().updateHighlightButtonTitle(context, label);

            underline.setBackgroundColor(style.getMainMenu().titleUnderlineColor());

            setBackground(style.getMainMenu().buttonHighlightBorder());
        } else {
            style.getMainMenu().updateButtonTitle(context, label);

            // A transparent underline keeps its space, so the title does not move between states.
            underline.setBackgroundColor(Color.TRANSPARENT);

            setBackground(style.getMainMenu().buttonBorder());
        }
    }

    /// Selection

    public void setSelection(boolean isSelected) {
        // Changes only the selection look; sizes and icon color are left to updateStyle.
        this.isSelected = isSelected;
        updateSelectionStyle();
    }
}
