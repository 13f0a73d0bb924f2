/*
 * Controls the top bar's right-hand area. It shows either a search icon that opens the Search
 * module as a stacked module, or a text button with a caller-supplied action. Each show method
 * makes one of the two visible and hides the other, and the Center key clicks whichever is
 * showing.
 */
package ru.dalviza.sotalcloud.Menu.TopBar;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate;
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;
import ru.dalviza.sotalcloud.Utility.View.ColorImageView;

public class TopBarRightButton extends VisualElement {
    @NonNull
    private final ColorImageView searchButton;
    @NonNull
    private final TextView textButton;

    public TopBarRightButton(@NonNull Context context, @NonNull View view) {
        super(context, view);
        // Both views are looked up inside the container passed in, which must hold both ids.
        searchButton = view.findViewById(R.id.search_button);
        textButton = view.findViewById(R.id.right_label);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.addModule(ModuleType.Search, ModuleDelegate.StackType.Stack);
            }
        });
    }

    @Override
    protected void updateViewStyle() {
        super.updateViewStyle();
        // The text button takes the title label's text style and, like the search icon, the
        // general active color.
        style.getTopBar().updateTitleLabel(context, textButton);
        textButton.setTextColor(style.getGeneral().activeColor());
        searchButton.setColor(style.getGeneral().activeColor());
    }

    //button

    void showAdditionalSearchButton() {
        textButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
    }

    /**
     * Calling this again replaces both the text and the listener, so only the latest action runs.
     */
    void showAdditionalButton(String text, View.OnClickListener listener) {
        textButton.setVisibility(View.VISIBLE);
        textButton.setText(text);
        textButton.setOnClickListener(listener);

        searchButton.setVisibility(View.GONE);
    }

    //selection

    @Override
    public void enableTVSelection() {
        super.enableTVSelection();
        view.setBackground(RemoteDeviceService.selectionBackground(style));
    }

    @Override
    public void disableTVSelection() {
        super.disableTVSelection();
        view.setBackground(null);
    }

    @Override
    public boolean handleRemoteKey(RemoteDeviceService.Key key, int code, KeyEvent event) {
        switch (key) {
            case Center:
                // Each visible button is clicked in turn, and Center is consumed even when neither
                // is visible.
                if (searchButton.getVisibility() == View.VISIBLE) {
                    searchButton.callOnClick();
                }

                if (textButton.getVisibility() == View.VISIBLE) {
                    textButton.callOnClick();
                }
                return true;
        }
        return false;
    }
}
