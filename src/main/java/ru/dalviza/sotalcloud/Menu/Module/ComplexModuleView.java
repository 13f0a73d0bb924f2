/*
 * Wraps the module_complex layout and gives typed access to its top panel container, scroll view
 * and panel container, each looked up by id on every call. scrollToView() scrolls the scroll view
 * by the smallest amount that brings a given view into its visible area.
 */
package ru.dalviza.sotalcloud.Menu.Module;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.View.CustomVerticalScrollView;

public class ComplexModuleView extends BaseLayoutView {

    public ComplexModuleView(Context context) {
        super(context, R.layout.module_complex);
    }

    @NonNull
    public ViewGroup topPanelContainer() {
        return (ViewGroup)findViewById(R.id.top_panel_container);
    }

    @NonNull
    public CustomVerticalScrollView scrollView() {
        return (CustomVerticalScrollView)findViewById(R.id.scroll_view);
    }

    @NonNull
    public ViewGroup panelContainer() {
        return (ViewGroup)findViewById(R.id.panel_container);
    }

    public void setScrollDelegate(@Nullable CustomVerticalScrollView.Delegate scrollDelegate) {
        ((CustomVerticalScrollView)findViewById(R.id.scroll_view)).delegate = scrollDelegate;
    }

    /**
     * Compares screen y coordinates. With the scroll view at y 100 and 600 high, a view at y 650
     * and 100 high ends at 750, past 700, so the view scrolls down by 50. A view at y 80 scrolls
     * up by 20, and a view already inside causes no scroll.
     */
    public void scrollToView(@NonNull View view) {
        int[] scrolledViewPosition = new int[] {0, 0};
        view.getLocationOnScreen(scrolledViewPosition);
        int[] containerPosition = new int[] {0, 0};
        scrollView().getLocationOnScreen(containerPosition);
        if (scrolledViewPosition[1] < containerPosition[1]) {
            int scrollDelta = containerPosition[1] - scrolledViewPosition[1];
            scrollView().scrollBy(0, -scrollDelta);
        }
        else if (scrolledViewPosition[1] + view.getHeight() > containerPosition[1] + scrollView().getHeight()) {
            int scrollDelta = (scrolledViewPosition[1] + view.getHeight()) - containerPosition[1] - scrollView().getHeight();
            scrollView().scrollBy(0, scrollDelta);
        }
    }
}
