/*
 * Horizontally scrolling panel inflated from a layout. It exposes its item container and passes a
 * delegate to the custom scroll view. For TV navigation, it scrolls just far enough to bring a
 * given child fully into view.
 */
package ru.dalviza.sotalcloud.Menu.Panel.ItemPanel;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.View.CustomHorizontalScrollView;
import ru.dalviza.sotalcloud.Utility.View.ViewContainer;

public class ScrollPanelView extends BaseLayoutView {
    //region Constructor
    ViewContainer container = null;
    @NonNull
    private final CustomHorizontalScrollView scrollView;

    @NonNull
    public ViewContainer itemContainer() {
        // The container is looked up on the first request and cached for later calls.
        if (container == null) {
            container = (ViewContainer) findViewById(R.id.container);
        }
        return container;
    }

    public ScrollPanelView(@NonNull Context context) {
        super(context, R.layout.panel_scroll_list);
        this.scrollView = (CustomHorizontalScrollView) findViewById(R.id.scroll_view);
    }
    //endregion

    //region Delegate
    public void setDelegate(CustomHorizontalScrollView.Delegate delegate) {
        this.scrollView.delegate = delegate;
    }
    //endregion

    //region TV input
    void scrollToView(@NonNull View view) {
        final int viewLocation[] = {0, 0};
        view.getLocationOnScreen(viewLocation);
        final int scrollLocation[] = {0, 0};
        this.scrollView.getLocationOnScreen(scrollLocation);
        // Compares screen x positions. A child cut off on the left scrolls back by the hidden
        // amount, a child cut off on the right scrolls forward by its overflow, and a fully
        // visible child leaves the scroll unchanged. Example: with the scroll view at x=0 and
        // width 1000, a child at x=950 with width 200 scrolls right by 150.
        if (viewLocation[0] < scrollLocation[0]) {
            int offset = (scrollLocation[0] - viewLocation[0]);
            this.scrollView.scrollBy(-offset, 0);
        } else if (viewLocation[0] + view.getWidth() > scrollLocation[0] + this.scrollView.getWidth()) {
            int offset = (viewLocation[0] + view.getWidth() - scrollLocation[0] - this.scrollView.getWidth());
            this.scrollView.scrollBy(offset, 0);
        }
    }
    //endregion
}
