/*
 * Implements a title-slot button with an icon, a title, a subtitle and an arrow, which toggles an
 * optional dropdown panel on tap or on remote keys. The open state lives in panelIsOpen, and only
 * showPanel and hidePanel change it. Each of them updates the panel's visibility and the arrow,
 * notifies the Delegate, and moves remote selection into or out of the panel. The arrow is shown
 * only while a panel is set.
 */
package ru.dalviza.sotalcloud.Menu.TopBar;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.AppDecisionConfig;
import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Menu.Panel.Item.BaseSelectionView;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;

public class TopBarTitleButton extends VisualElement<BaseSelectionView> {
    @NonNull
    public Delegate delegate = new Delegate() {
        @Override
        public void didShowPanel() {

        }

        @Override
        public void didHidePanel() {

        }
    };

    @Nullable
    private VisualElement panel;
    private boolean panelIsOpen = false;

    public interface Delegate {
        void didShowPanel();

        void didHidePanel();
    }

    //lifecycle

    public TopBarTitleButton(Context context) {
        super(context, new BaseSelectionView(context, R.layout.top_bar_button));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panelIsOpen) {
                    hidePanel();
                } else {
                    showPanel();
                }
            }
        });

        updateArrow();
    }

    //icon

    public void setIcon(int resourceId) {
        ImageView icon = view.findViewById(R.id.icon_view);
        icon.setImageResource(resourceId);
    }

    //string

    public void setTitle(@Nullable String string) {
        TextView label = view.findViewById(R.id.title_label);

        // The text color comes from the app resource color when that config flag is set, otherwise
        // from the style.
        label.setTextColor(AppDecisionConfig.forceAndroidResBackgroundColors ? this.view.getContext().getResources().getColor(R.color.mainTextColor) : style.getGeneral().primaryTextColor());

        label.setText(string);
        // Only null hides the label; an empty string leaves it visible but blank.
        label.setVisibility(string == null ? View.GONE : View.VISIBLE);
    }

    public void setSubtitle(@Nullable String string) {
        TextView label = view.findViewById(R.id.subtitle_label);
        label.setText(string);
        label.setVisibility(string == null ? View.GONE : View.VISIBLE);
    }

    //panel

    private void showPanel() {
        panelIsOpen = true;
        updatePanelView();
        updateArrow();
        delegate.didShowPanel();
        // hidePanel passes null here instead, and handleRemoteKey reads getTvSelection to tell
        // which of the two states it is in.
        changeTVSelection(panel);
    }

    public void hidePanel() {
        panelIsOpen = false;
        updatePanelView();
        updateArrow();
        delegate.didHidePanel();
        changeTVSelection(null);
    }

    public void setPanel(@Nullable VisualElement panel) {
        // The current open state is kept, so an already open button shows the new panel at once.
        this.panel = panel;
        updatePanelView();
    }

    private void updatePanelView() {
        // Copied to a final local so the posted task uses this panel even if setPanel replaces the
        // field before it runs.
        final VisualElement currentPanel = panel;
        if (panel != null) {
            panel.view.setVisibility(panelIsOpen ? View.VISIBLE : View.GONE);
            // updateChildrenState is posted, so it runs after the visibility change, on a later
            // pass of the view's message queue.
            panel.view.post(new Runnable() {
                @Override
                public void run() {
                    currentPanel.updateChildrenState();
                }
            });
        }

        setArrowVisibility(panel != null);
    }

    //arrow

    private void updateArrow() {
        ImageView arrow = view.findViewById(R.id.arrow_view);

        // Rotated 180 degrees while open and 0 when closed.
        arrow.setRotation(panelIsOpen ? 180 : 0);
    }

    private void setArrowVisibility(boolean shouldShow) {
        View arrow = view.findViewById(R.id.arrow_view);
        arrow.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    //tv

    @Override
    public void enableTVSelection() {
        super.enableTVSelection();
        showSelection();
    }

    @Override
    public void disableTVSelection() {
        super.disableTVSelection();
        hideSelection();
    }

    //selection

    private void showSelection() {
        // While the panel holds a selection, the button's own highlight stays off, so only one
        // highlight shows.
        if (getTvSelection() != null) {
            hideSelection();
        } else {
            view.changeSelection(true);
        }
    }

    private void hideSelection() {
        view.changeSelection(false);
    }

    //actions

    @Override
    public boolean handleRemoteKey(RemoteDeviceService.Key key, int code, KeyEvent event) {
        if (super.handleRemoteKey(key, code, event)) {
            return true;
        }
        VisualElement selection = getTvSelection();
        // Reached only after the base class declines the key. With no inner selection, Center or
        // Down opens the panel; with one, Back or Up closes it; any other key returns false.
        if (selection == null) {
            switch (key) {
                case Center:
                case Down:
                    showPanel();
                    return true;
            }
        } else {
            switch (key) {
                case Back:
                case Up:
                    hidePanel();
                    return true;
            }
        }
        return false;
    }
}
