/*
 * Drives an Android Spinner with remote-control keys. Center opens the drop-down and highlights
 * the first row, Up and Down move the highlight through the rows, and Back removes it. The
 * highlight is kept as a row index and painted onto the row view that SpinnerPanelAdapter last
 * recorded for that index, so rows are only highlighted when the spinner uses that adapter. A
 * separate foreground view shows whether the whole panel is selected.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Base;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;

public class SpinnerPanel extends VisualElement<Spinner> {
    /**
     * Index of the highlighted drop-down row, or null while the list is not being navigated.
     */
    @Nullable
    private Integer selectionIndex;
    @NonNull
    private final View foreground;

    public SpinnerPanel(@NonNull Context context, @NonNull Spinner spinner, @NonNull View foreground) {
        super(context, spinner);
        this.foreground = foreground;
    }

    @Override
    public void enableTVSelection() {
        super.enableTVSelection();
        foreground.setBackground(RemoteDeviceService.selectionBackground(style));
    }

    @Override
    public void disableTVSelection() {
        super.disableTVSelection();
        // Clears any row highlight, so the next Center opens the list again from row 0.
        selectSpinnerView(null);
        foreground.setBackground(null);
    }

    @Override
    public boolean handleRemoteKey(RemoteDeviceService.Key key, int action, KeyEvent event) {
        switch (key) {
            case Center:
                if (selectionIndex == null) {
                    view.performClick();
                    selectSpinnerView(0);
                } else {
                    // The list is already being navigated, so Center makes the highlighted row the
                    // spinner's value.
                    view.setSelection(selectionIndex);
                }
                return true;
            case Up:
                if (selectionIndex != null && selectionIndex > 0) {
                    selectSpinnerView(selectionIndex - 1);
                    return true;
                }
                break;
            case Down:
                // Stops at the last row: with 3 items, index 2 does not move and the key is
                // returned as unhandled.
                if (selectionIndex != null && selectionIndex < view.getCount() - 1) {
                    selectSpinnerView(selectionIndex + 1);
                    return true;
                }
                break;
            case Back:
                if (selectionIndex != null) {
                    selectSpinnerView(null);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void selectSpinnerView(Integer newIndex) {
        // The old row must be cleared before the index changes, because getSpinnerView looks up
        // the view by the current index.
        View oldSelection = getSpinnerView();
        if (oldSelection != null) {
            oldSelection.setBackground(null);
        }
        selectionIndex = newIndex;
        View newSelection = getSpinnerView();
        if (newSelection != null) {
            newSelection.setBackground(RemoteDeviceService.selectionBackground(style));
        }
    }

    @Nullable
    private View getSpinnerView() {
        if (selectionIndex == null) {
            return null;
        }

        SpinnerAdapter adapter = view.getAdapter();
        if (adapter == null || !(adapter instanceof SpinnerPanelAdapter)) {
            return null;
        }
        return ((SpinnerPanelAdapter) adapter).getViewAtIndex(selectionIndex);
    }
}
