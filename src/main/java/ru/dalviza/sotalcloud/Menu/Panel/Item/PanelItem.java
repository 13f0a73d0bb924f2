/*
 * Base for items shown in a panel: it owns a view and routes both touch clicks and the remote
 * Center key to onTap. When the view is a BaseSelectionView, it also toggles that view's selection
 * cover. It measures text with a Paint to decide whether a title needs one or two lines. When one
 * line is enough, the height of the unused line becomes the bottom margin of another component, so
 * the item keeps the same total height. onTap, markerValue and layoutMarker are empty hooks for
 * subclasses.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Utility.Data.Size;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;

public class PanelItem<ViewType extends View> extends VisualElement<ViewType> {
    public PanelItem(Context context, ViewType view) {
        super(context, view);
        this.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTap();
            }
        });
    }

    //region Layout
    protected void restrainTitleLabel(int titleLabelId, int componentId, int width) {
        TextView titleLabel = (TextView) view.findViewById(titleLabelId);
        View component = view.findViewById(componentId);

        Size oneLineSize = getTextSize("0", titleLabel);
        Size twoLineSize = getTextSize("0\n0", titleLabel);

        // Example: if the title measures 180 px wide and width is 150, the label gets two lines
        // and the component gets no margin. At 120 px it gets one line, and the component's bottom
        // margin takes the extra line height.
        if (getTextSize(titleLabel.getText().toString(), titleLabel).width > width) {
            titleLabel.setLines(2);
            changeViewMargins(component,
                    new Rect(0, 0, 0, 0));
        } else {
            titleLabel.setLines(1);
            changeViewMargins(component,
                    new Rect(0, 0, 0, twoLineSize.height - oneLineSize.height));
        }
    }
    //endregion

    //region Text size
    public void layoutMarker(boolean selectedAsset) {

    }

    protected Size getTextSize(String text, TextView view) {
        return getTextSize(text, view.getTypeface(), view.getTextSize());
    }

    @Nullable
    public String markerValue() {
        return null;
    }

    protected Size getTextSize(String text, Typeface typeface, float displayMetricTextSize) {
        Paint paint = new Paint();
        paint.setTextSize(displayMetricTextSize);
        paint.setTypeface(typeface);

        Size size = new Size();
        float lineSpacing = 0.0f;
        // Each pass consumes one line. Width ends up as the widest line, and height as the last
        // line's bound height plus the accumulated spacing. An empty string yields a zero size,
        // and a trailing newline adds no line.
        while (text.length() > 0) {
            int n = text.indexOf("\n");
            String s;
            if (n >= 0) {
                s = text.substring(0, n);
                text = text.substring(n + 1);
            } else {
                s = text;
                text = "";
            }
            Rect bounds = new Rect();
            paint.getTextBounds(s, 0, s.length(), bounds);
            // Spacing is added only after a line with nonzero height has been measured, so a
            // leading empty line contributes none.
            if (size.height > 0) {
                lineSpacing += paint.getFontSpacing() - 1.0f;
            }
            size.width = Math.max(size.width, bounds.width());
            size.height = bounds.height();
        }
        size.height += Math.floor(lineSpacing);
        return size;
    }
    //endregion

    //region TV UI
    @Override
    public void enableTVSelection() {
        super.enableTVSelection();
        if (view instanceof BaseSelectionView) {
            BaseSelectionView view = (BaseSelectionView) this.view;
            view.changeSelection(true);
        }
    }

    @Override
    public void disableTVSelection() {
        super.disableTVSelection();
        if (view instanceof BaseSelectionView) {
            BaseSelectionView view = (BaseSelectionView) this.view;
            view.changeSelection(false);
        }
    }

    @Override
    public boolean handleRemoteKey(RemoteDeviceService.Key key, int action, KeyEvent event) {
        // Center behaves like a tap and is consumed. Every other key returns false so that other
        // handlers can take it.
        if (key == RemoteDeviceService.Key.Center) {
            onTap();
            return true;
        }
        return false;
    }
    //endregion

    //region Interaction
    public void onTap() {

    }
    //endregion
}
