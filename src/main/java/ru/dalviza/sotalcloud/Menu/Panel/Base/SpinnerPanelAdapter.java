/*
 * Base adapter that inflates one fixed layout for each drop-down row and lets subclasses fill it
 * through updateView. It also remembers which row view currently shows each position, so callers
 * can reach a row's view by its index.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class SpinnerPanelAdapter extends BaseAdapter implements SpinnerAdapter {
    @NonNull
    private final Context context;
    private final int layoutID;
    private final List<View> viewList;

    protected SpinnerPanelAdapter(@NonNull Context context, int layoutID) {
        viewList = new ArrayList<>();

        this.context = context;
        this.layoutID = layoutID;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layoutID, parent, false);
        }

        // Pads the list with nulls up to position. When a recycled view moves, for example from 0
        // to 5, slot 0 is cleared and slot 5 holds it, so one view never stands for two rows.
        while (viewList.size() <= position) {
            viewList.add(null);
        }
        int oldPosition = viewList.indexOf(convertView);
        if (oldPosition >= 0) {
            viewList.set(oldPosition, null);
        }
        viewList.set(position, convertView);

        updateView(convertView, position);
        return convertView;
    }

    @Nullable
    public View getViewAtIndex(int index) {
        // Positions that have not been drawn yet give null.
        if (viewList.size() <= index) {
            return null;
        }
        return viewList.get(index);
    }

    protected abstract void updateView(@NonNull View view, int position);
}
