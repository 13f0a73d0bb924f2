/*
 * Wraps the top bar's left icon as a focusable element whose tap action depends on the bar type.
 * Its remote-control highlight is drawn on the surrounding container view rather than on the icon
 * itself.
 */
package ru.dalviza.sotalcloud.Menu.TopBar;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate;
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;

public class TopBarLeftButton extends VisualElement {
    @NonNull
    private final View selectionView;

    public TopBarLeftButton(@NonNull Context context, @NonNull View view, @NonNull View selectionView) {
        super(context, view);
        this.selectionView = selectionView;
    }

    /**
     * Each mode replaces the click listener, so only the last mode set applies; this one returns
     * to the previous module.
     */
    void setDefaultMode() {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.backToPreviousModule();
            }
        });
    }

    void setRootMode() {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.addModule(ModuleType.MainMenu, ModuleDelegate.StackType.MainMenu);
            }
        });
    }

    //selection

    @Override
    public void enableTVSelection() {
        super.enableTVSelection();
        // The highlight goes on selectionView, the container passed in, so it surrounds the icon.
        selectionView.setBackground(RemoteDeviceService.selectionBackground(style));
    }

    @Override
    public void disableTVSelection() {
        super.disableTVSelection();
        selectionView.setBackground(null);
    }

    @Override
    public boolean handleRemoteKey(RemoteDeviceService.Key key, int code, KeyEvent event) {
        switch (key) {
            case Center:
                // Center reuses the click listener, so remote and touch run the same action; every
                // other key returns false and is left to the caller.
                view.callOnClick();
                return true;
        }
        return false;
    }
}
