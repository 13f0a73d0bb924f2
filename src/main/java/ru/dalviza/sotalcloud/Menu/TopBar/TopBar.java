/*
 * Builds the top bar element from a TopBarView and wires its parts. The left and right buttons
 * become children at construction. The title's button is attached later, through the changePanel
 * callback, each time the title is cleared or given a button. setType switches the background and
 * the left button's behaviour together. For remote control, selectionList orders the parts as left
 * button, title button, right button, and Left/Right keys step through that order once the base
 * class has declined the key.
 */
package ru.dalviza.sotalcloud.Menu.TopBar;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;

public class TopBar extends VisualElement<TopBarView> implements TopBarTitle.Delegate {
    @NonNull
    private final TopBarLeftButton leftButton;
    @NonNull
    private final TopBarRightButton rightButton;
    public final TopBarTitle title;
    @Nullable
    private VisualElement panel;

    private Type type = Type.Root;

    public TopBar(Context context, @NonNull ViewGroup playerTopBarPanels) {
        super(context, new TopBarView(context));

        leftButton = new TopBarLeftButton(context, view.leftButton, view.leftButtonContainer);
        addChild(leftButton);

        rightButton = new TopBarRightButton(context, view.rightButtonContainer);
        addChild(rightButton);

        title = new TopBarTitle(view.titleLabel, view.titleImageView, view.titleContainer, playerTopBarPanels);
        // Set after the title is built, so that its later clear and setButton calls reach
        // changePanel here.
        title.delegate = this;
    }

    @Override
    public void changePanel(@Nullable VisualElement panel) {
        // The old element is detached first, so at most one title element is a child at a time;
        // passing null only detaches it.
        if (this.panel != null) {
            removeChild(this.panel);
        }
        this.panel = panel;
        if (this.panel != null) {
            addChild(this.panel);
        }
    }

    /**
     * Root shows the menu icon and opens the main menu on tap. Stack shows the back icon and goes
     * back. Player also goes back, but hides the background.
     */
    public void setType(Type type) {
        this.type = type;
        updateBackgroundVisibility();
        updateLeftButton();
        view.updateTitleMargins();
    }

    public void showAdditionalSearchButton() {
        rightButton.showAdditionalSearchButton();
    }

    public void showAdditionalButton(String text, View.OnClickListener listener) {
        rightButton.showAdditionalButton(text, listener);
    }

    //button

    private void updateBackgroundVisibility() {
        switch (type) {
            case Player:
                view.setPlayerBackground();
                break;
            default:
                view.setDefaultBackground();
                break;
        }
    }

    private void updateLeftButton() {
        switch (type) {
            case Root:
                leftButton.setRootMode();
                view.setRootLeftIcon();
                break;
            default:
                leftButton.setDefaultMode();
                view.setDefaultLeftIcon();
                break;
        }
    }

    //show

    public void hide(long duration) {
        view.hide(duration);
    }

    public void show(long duration) {
        view.show(duration);
    }

    //tv

    @Override
    public void enableTVSelection() {
        super.enableTVSelection();
        // Fades the bar in over 400 ms, so a hidden bar reappears when remote focus reaches it.
        show(400);
    }

    @Nullable
    @Override
    protected List<? extends VisualElement> selectionList() {
        // This is the order Left and Right move through; with no title button, the right button
        // directly follows the left one.
        List<VisualElement> elements = new ArrayList<>();
        elements.add(leftButton);
        if (panel != null) {
            elements.add(panel);
        }
        elements.add(rightButton);
        return elements;
    }

    @Override
    public boolean handleRemoteKey(RemoteDeviceService.Key key, int code, KeyEvent event) {
        if (super.handleRemoteKey(key, code, event)) {
            return true;
        }
        switch (key) {
            case Left:
                return selectPrevious();
            case Right:
                return selectNext();
        }
        return false;
    }

    //type

    public enum Type {
        Root, Stack, Player
    }
}
