/*
 * Wraps a plain View whose margins, width and background drawable all come from the item info
 * style.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import ru.dalviza.sotalcloud.Menu.Base.VisualElement;

public class TagSeparator extends VisualElement {
    public TagSeparator(Context context) {
        super(context, new View(context));
    }

    @Override
    protected void updateViewStyle() {
        // tagRightMargin is used for both the right and bottom margins, while left and top stay 0.
        changeViewMargins(this.view, new Rect(0, 0, this.style.getItemInfo().tagRightMargin(), this.style.getItemInfo().tagRightMargin()));
        // The width is fixed by the style and the height follows the content.
        changeViewSize(this.view, this.style.getItemInfo().tagSeparatorWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        this.view.setBackground(this.style.getItemInfo().tagSeparatorDrawable());
    }
}
