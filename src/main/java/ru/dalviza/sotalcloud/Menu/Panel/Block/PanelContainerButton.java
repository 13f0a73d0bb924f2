/*
 * Wraps the header button view of a panel container so it can take remote selection. It paints the
 * style's selection background while selected and clicks on Center.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Block;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;

public class PanelContainerButton extends VisualElement {
    protected PanelContainerButton(@NonNull Context context, @NonNull View view) {
        super(context, view);
    }

    /**
     * Active only while the button has text, and an empty title keeps it out of the container's
     * selection list.
     */
    boolean isActive() {
        String title = ((TextView) view).getText().toString();
        return !title.isEmpty();
    }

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
    public boolean handleRemoteKey(RemoteDeviceService.Key key, int keyCode, KeyEvent event) {
        if (key == RemoteDeviceService.Key.Center) {
            // callOnClick runs the attached click listener, which is the action set through
            // setButtonAction.
            view.callOnClick();
            return true;
        }
        return false;
    }
}
