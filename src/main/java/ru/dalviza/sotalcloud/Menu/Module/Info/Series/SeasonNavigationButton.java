/*
 * A selectable season tab that shows "Season N" and a localized episode count. changeSelection
 * stores a flag and recolors the labels and the marker. updateViewStyle applies the series style's
 * margins, fonts and sizes and then reapplies the selection look, so restyling keeps the current
 * state. The Center key triggers the view's click listener, but only when the base handler has not
 * already consumed it.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info.Series;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import ru.dalviza.sotalcloud.Menu.Panel.Item.BaseSelectionView;
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItem;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.Data.LocaleService;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;

public class SeasonNavigationButton extends PanelItem {
    /**
     * Kept so that updateViewStyle can reapply the selected or unselected look after a style
     * change.
     */
    private boolean isSelected;

    public SeasonNavigationButton(Context context) {
        super(context, new BaseSelectionView(context, R.layout.season_navigation_button));
    }

    public void setSeasonIndex(int index) {

        TextView seasonLabel = view.findViewById(R.id.season_label);
        // E.g. index 2 gives "Season 2".
        seasonLabel.setText("Season " + index);
    }

    public void setSeasonSize(int size) {

        TextView episodeLabel = view.findViewById(R.id.episode_label);
        // E.g. size 8 gives "8 " followed by the current locale's value for episodes_title.
        episodeLabel.setText(size + " " + LocaleService.Companion.getShared().getCurrentLocale(context).value("episodes_title"));
    }

    /// Selection

    public void changeSelection(boolean isSelected) {
        this.isSelected = isSelected;
        updateSelection();
    }

    private void updateSelection() {
        TextView seasonLabel = view.findViewById(R.id.season_label);
        // Selected labels use the primary text color and unselected ones the secondary color.
        seasonLabel.setTextColor(isSelected ? style.getGeneral().primaryTextColor() : style.getGeneral().secondaryTextColor());

        TextView episodeLabel = view.findViewById(R.id.episode_label);
        episodeLabel.setTextColor(isSelected ? style.getGeneral().primaryTextColor() : style.getGeneral().secondaryTextColor());

        View selectorMarker = view.findViewById(R.id.selector_marker);
        // INVISIBLE rather than GONE keeps the marker's space, so the layout does not shift when
        // the selection changes.
        selectorMarker.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
    }

    /// Style

    @Override
    protected void updateViewStyle() {
        View selectorMarker = view.findViewById(R.id.selector_marker);
        selectorMarker.setBackgroundColor(style.getSeries().seasonMarkerColor());

        // Puts a seasonBarSpacing gap to the right of each button.
        changeViewMargins(view, new Rect(0, 0, style.getSeries().seasonBarSpacing(), 0));

        TextView seasonLabel = view.findViewById(R.id.season_label);
        changeViewMargins(seasonLabel, new Rect(0, style.getSeries().titleTopMargin(), 0, 0));
        style.getSeries().updateSeasonTitleLabel(context, seasonLabel);

        TextView episodeLabel = view.findViewById(R.id.episode_label);
        changeViewMargins(episodeLabel, new Rect(0, style.getSeries().infoTopMargin(), 0, 0));
        style.getSeries().updateSeasonInfoLabel(context, episodeLabel);

        // Only a height is passed, so the marker's thickness follows the style.
        changeViewSize(R.id.selector_marker, null, style.getSeries().seasonMarkerThickness());

        changeViewSize(view, style.getSeries().itemSize());

        // Runs last so that the selection colors are applied after the style helpers have set up
        // the labels.
        updateSelection();
    }

    /// Remote

    @Override
    public boolean handleRemoteKey(RemoteDeviceService.Key key, int action, KeyEvent event) {
        // The base handler gets the key first; Center clicks the view only if the base did not
        // handle it, and other unhandled keys return false so that a parent can route them.
        boolean baseHandled = super.handleRemoteKey(key, action, event);
        if (baseHandled) {
            return true;
        }

        if (key == RemoteDeviceService.Key.Center) {
            view.callOnClick();
            return true;
        }
        return false;
    }
}
