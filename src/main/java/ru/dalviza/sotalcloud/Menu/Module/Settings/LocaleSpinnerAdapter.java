/*
 * An adapter for the language spinner backed by a raw list of locale objects, showing each object
 * as its string form. A null list is treated as empty: count 0 and null items. setLocaleObjectList
 * replaces the list and tells the spinner to redraw. getView builds the closed-spinner text with
 * the current primary text color and no padding, reusing the recycled view only when it is already
 * a TextView.
 */
package ru.dalviza.sotalcloud.Menu.Module.Settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.dalviza.sotalcloud.Menu.Panel.Base.SpinnerPanelAdapter;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.Style.StyleService;

public class LocaleSpinnerAdapter extends SpinnerPanelAdapter {

    /**
     * Not copied; it is held as given until the next setLocaleObjectList call.
     */
    @Nullable
    private List localeObjectList;
    @NonNull
    private final Context context;
    StyleService style;

    public LocaleSpinnerAdapter(@NonNull Context context, StyleService style) {
        super(context, R.layout.custom_spinner_dropdown_item);
        this.context = context;
        this.style = style;
    }

    public void setLocaleObjectList(@Nullable List localeObjectList) {
        this.localeObjectList = localeObjectList;
        notifyDataSetChanged();
    }

    @Override
    protected void updateView(@NonNull View view, int position) {
        TextView textView = (TextView) view;
        // Concatenating with "" turns a null item into the text "null" instead of throwing.
        String value = "" + getItem(position);
        textView.setText(value);
    }

    @Override
    public int getCount() {
        return localeObjectList == null ? 0 : localeObjectList.size();
    }

    @Nullable
    @Override
    public Object getItem(int position) {
        if (localeObjectList == null) {
            return null;
        }

        return localeObjectList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getLocaleView(position, convertView);
        // Padding is cleared on every returned view, recycled ones included.
        view.setPadding(0, 0, 0, 0);
        return view;
    }

    @NonNull
    private View getLocaleView(int position, View convertView) {
        TextView textView;
        // Any other kind of recycled view is replaced by a new TextView sized to wrap its text.
        if (convertView instanceof TextView) {
            textView = (TextView) convertView;
        } else {
            textView = new TextView(context);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The color is set on each call, so reused views pick up the current style.
        textView.setTextColor(style.getGeneral().primaryTextColor());
        String value = "" + getItem(position);
        textView.setText(value);
        return textView;
    }
}
