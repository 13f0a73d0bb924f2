/*
 * Wraps a SelectPanelView as a selectable visual element that shows the style's selection
 * background while remote selection is on and removes it when selection is turned off.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Base;

import android.content.Context;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;

public class SelectPanel extends VisualElement<SelectPanelView> {
    public SelectPanel(@NonNull Context context) {
        super(context, new SelectPanelView(context));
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
}
