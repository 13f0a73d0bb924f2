/*
 * Selectable panel that shows a titled header with an optional action button above a list of child
 * panels. setPanelList swaps the child panels in both the panel hierarchy and the view container.
 * The selection list puts the button first when its title is non-empty, followed by the panels,
 * and Up and Down step through it in that order.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Block;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate;
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType;
import ru.dalviza.sotalcloud.Menu.Panel.Panel;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;

public class PanelContainer extends Panel<PanelContainerView> {
    private List<Panel> panelList;
    @NonNull
    private final PanelContainerButton button;

    public PanelContainer(@NonNull Context context) {
        super(context, new PanelContainerView(context));
        button = new PanelContainerButton(context, view.findViewById(R.id.button));
    }

    public void setShowTitleUnderlines(boolean show) {
        view.setTitleUnderlineVisibility(show);
    }

    public void setTitle(String title) {
        view.setTitle(title);
    }

    public void setButtonTitle(String title) {
        view.setButtonTitle(title);
    }

    public void setPanelList(List<Panel> panelList) {
        // Must run before the field is replaced, because it only removes views when an earlier
        // list was set.
        clearPanelContainer();
        this.panelList = panelList;
        setChildren(panelList);
        updatePanelContainer();
    }

    public void setActionSegue(ModuleType moduleType) {
        view.setButtonAction(new Runnable() {
            @Override
            public void run() {
                // Pushes the given module onto the delegate's stack when the header button is
                // clicked.
                delegate.addModule(moduleType, ModuleDelegate.StackType.Stack);
            }
        });
    }

    private void clearPanelContainer() {
        if (panelList == null) {
            return;
        }

        view.panelContainer().removeAllViews();
    }

    private void updatePanelContainer() {
        if (panelList == null) {
            return;
        }

        ViewGroup container = view.panelContainer();
        for (Panel panel: panelList) {
            container.addView(panel.view);
        }
    }

    @Override
    public boolean canBeSelected() {
        if (panelList == null) {
            return false;
        }

        for (Panel panel: panelList) {
            if (panel.canBeSelected()) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    @Override
    protected List<VisualElement> selectionList() {
        List<VisualElement> resultList = new ArrayList<>();
        if (button.isActive()) {
            resultList.add(button);
        }
        if (panelList != null) {
            resultList.addAll(panelList);
        }
        return resultList;
    }

    @Override
    public boolean handleRemoteKey(RemoteDeviceService.Key key, int keyCode, KeyEvent event) {
        // The superclass gets the key first, and only keys it leaves unhandled move the selection
        // between the button and the panels.
        if (super.handleRemoteKey(key, keyCode, event)) {
            return true;
        }

        switch (key) {
            case Down:
                return selectNext();
            case Up:
                return selectPrevious();
            default:
                break;
        }
        return false;
    }
}
