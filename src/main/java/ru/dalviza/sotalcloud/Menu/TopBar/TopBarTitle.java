/*
 * Manages the bar's centre slot, which holds one of three things: a text title, a logo image, or a
 * TopBarTitleButton whose dropdown panel goes into a separate panel container. Every setter first
 * clears the slot, so the kinds never mix. Each change is reported to the delegate, with the
 * button or null, so the bar can update its remote-control selection.
 */
package ru.dalviza.sotalcloud.Menu.TopBar;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.Menu.Base.VisualElement;

public class TopBarTitle {
    @NonNull
    private final TextView label;
    @NonNull
    private final ImageView imageView;
    @NonNull
    private final ViewGroup container;
    @NonNull
    private final ViewGroup panelContainer;

    @Nullable
    Delegate delegate;

    //lifecycle

    public TopBarTitle(@NonNull TextView label, @NonNull ImageView imageView, @NonNull ViewGroup container, @NonNull ViewGroup panelContainer) {
        this.label = label;
        this.imageView = imageView;
        this.container = container;
        this.panelContainer = panelContainer;
    }

    //title

    public void setTitle(String string) {
        // Clearing also removes any button and panel views and tells the delegate the panel is
        // gone.
        clear();
        label.setText(string);
    }

    public void setLogo(Bitmap image) {
        clear();
        imageView.setImageBitmap(image);
    }

    public void setLogo(Drawable drawable) {
        clear();
        imageView.setImageDrawable(drawable);
    }

    public void setLogo(int resourceId) {
        clear();
        imageView.setImageResource(resourceId);
    }

    //button title

    public void setButton(@NonNull TopBarTitleButton button, @Nullable VisualElement panel) {
        clear();

        container.addView(button.view);
        button.setPanel(panel);

        if (panel != null) {
            // The panel view goes into panelContainer, the container given at construction, not
            // beside the button in the title container.
            panelContainer.addView(panel.view);
        }

        if (delegate != null) {
            // The delegate gets the button rather than the panel; the button is what takes focus,
            // and it hands selection to the panel when opened.
            delegate.changePanel(button);
        }
    }

    //clear

    private void clear() {
        label.setText(null);
        imageView.setImageBitmap(null);
        container.removeAllViews();
        panelContainer.removeAllViews();

        if (delegate != null) {
            delegate.changePanel(null);
        }
    }

    //delegate

    interface Delegate {
        void changePanel(@Nullable VisualElement panel);
    }
}
