/*
 * Shows a vertical stack of EPG rows inside a BaseView, with an overlay view on top that paints
 * the selection background. The rows live both in rowList and in the vertical container, and each
 * mutator keeps the two in step by index. Style and time interval are pushed to every existing row
 * when they change, and also to each row setRowCount creates later, so a row's state does not
 * depend on when it was made. Callers place content into rows by index through addViewToRow and
 * removeViewFromRow.
 */
package ru.dalviza.sotalcloud.Menu.Module.EPG;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Base.BaseView;
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;
import ru.dalviza.sotalcloud.Utility.Style.ViewService;

public class EPGPanelView extends BaseView {
    private final Context context;
    private final LinearLayout container;
    private final List<EPGPanelRow> rowList;
    private final View foreground;
    @Nullable
    private DateService.Interval timeInterval;

    public EPGPanelView(Context context) {
        super(context);
        this.rowList = new ArrayList<>();
        this.context = context;
        this.container = new LinearLayout(context);
        this.container.setOrientation(LinearLayout.VERTICAL);
        // Added before the overlay, so the overlay is the later child and draws above the rows.
        this.addView(this.container);
        // Overlay covering the whole panel, used to show the selection background
        this.foreground = new View(context) {
            @Override
            protected void onMeasure(int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
                // Ignores the parent's specs and copies the panel's current measured size, so the
                // overlay spans the whole panel.
                this.setMeasuredDimension(EPGPanelView.this.getMeasuredWidth(), EPGPanelView.this.getMeasuredHeight());
            }
        };
        this.addView(foreground);
    }

    @Override
    protected void updateStyle() {
        super.updateStyle();

        for (EPGPanelRow row : this.rowList) {
            row.setStyle(this.style.getEpg());
            ViewService.changeViewSize(row, ViewGroup.LayoutParams.WRAP_CONTENT, this.style.getEpg().rowHeight());
        }
    }

    public void setTimeInterval(@NonNull DateService.Interval interval) {
        this.timeInterval = interval;
        for (EPGPanelRow row : this.rowList) {
            row.setRowTimeInterval(interval);
        }
    }

    public void setRowCount(int rowCount) {
        // Removes from the end so the indexes still to visit stay valid; e.g. with 5 rows and
        // rowCount 3 it removes index 4, then 3. A negative rowCount clears every row because of
        // the i >= 0 bound.
        for (int i = this.rowList.size() - 1; i >= rowCount && i >= 0; --i) {
            FrameLayout row = this.rowList.remove(i);
            // Also detaches any views placed into the row through addViewToRow.
            row.removeAllViews();
            this.container.removeView(row);
        }

        // Appends only the missing rows; e.g. with 5 rows and rowCount 7 it creates indexes 5 and
        // 6.
        for (int i = this.rowList.size(); i < rowCount; ++i) {
            EPGPanelRow row = new EPGPanelRow(this.context);
            row.setStyle(this.style.getEpg());
            // Rows created before the first setTimeInterval call get no interval.
            if (this.timeInterval != null) {
                row.setRowTimeInterval(this.timeInterval);
            }

            this.container.addView(row);
            this.rowList.add(row);
            ViewService.changeViewSize(row, ViewGroup.LayoutParams.WRAP_CONTENT, this.style.getEpg().rowHeight());
        }

    }

    public void addViewToRow(View view, int row) {
        // An index past the last row is ignored, but a negative index still reaches get and throws
        // IndexOutOfBoundsException.
        if (this.rowList.size() > row) {
            this.rowList.get(row).addView(view);
        }

    }

    public void removeViewFromRow(View view, int row) {
        if (this.rowList.size() > row) {
            this.rowList.get(row).removeView(view);
        }

    }

    public void setSelection(boolean isSelected) {
        // Null clears the overlay background, so the rows show without a highlight.
        this.foreground.setBackground(isSelected ? RemoteDeviceService.selectionBackground(this.style) : null);
    }
}
