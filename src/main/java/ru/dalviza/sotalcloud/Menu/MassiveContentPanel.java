/*
 * Shows only the rows that fall inside a vertical scroll container's viewport, and asks subclasses
 * to show or free each row. updateContent compares the previous half-open row window with a newly
 * computed one: rows that left the window are freed and rows that entered it are queued. The
 * container's scroll delegate, onResume and the setters all call it. Show requests are
 * Completables that run one at a time from a FIFO list guarded by isLoadingRequest, and freeing a
 * row drops any pending request for it. A view cache lets subclasses recycle item views through
 * freeView and getView.
 */
package ru.dalviza.sotalcloud.Menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Utility.View.CustomVerticalScrollView;

abstract public class MassiveContentPanel<ModuleView extends View, ItemType> extends VisualElement<ModuleView> {

    public MassiveContentPanel(@NonNull Context context, @NonNull  ModuleView moduleView) {
        super(context, moduleView);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateContent();
    }

    @Nullable
    private CustomVerticalScrollView container;
    protected int rowHeight = 0;
    /**
     * startRow and finishRow form the half-open range [startRow, finishRow) of rows currently
     * shown; both are 0 when nothing is shown.
     */
    private int startRow = 0;
    private int finishRow = 0;

    protected void clearContent() {
        // Frees every shown row and empties the window, so the next updateContent treats all
        // visible rows as new.
        for (int i = startRow; i < finishRow; i++) {
            requestFreeRow(i);
        }
        startRow = 0;
        finishRow = 0;
    }

    protected void reloadContent() {
        clearContent();
        updateContent();
    }

    public void setContainer(@Nullable CustomVerticalScrollView v) {
        container = v;
        if (v != null) {
            // The delegate ignores the reported position and recomputes the window from the
            // container's current scroll offset.
            v.delegate = position -> updateContent();
        }
        updateContent();
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
        updateContent();
    }

    protected void updateContent() {
        if (container == null) {
            return;
        }
        // Local copies keep the old window, because calculateVisibleRows overwrites the fields.
        int startRow = this.startRow;
        int finishRow = this.finishRow;
        calculateVisibleRows();
        // Example: old window [2,6) and new window [4,8). Rows 2 and 3 are freed, the loop at the
        // end frees nothing, the first show loop runs from 4 up to min(2,8)=2 and shows nothing,
        // and the second shows rows 6 and 7. Rows 4 and 5 stay as they are.
        for (int i = startRow; i < this.startRow; i++) {
            requestFreeRow(i);
        }
        for (int i = this.finishRow; i < finishRow; i++) {
            requestFreeRow(i);
        }
        for (int i = this.startRow; i < Math.min(startRow, this.finishRow); i++) {
            requestShowRow(i);
        }
        for (int i = Math.max(finishRow, this.startRow); i < this.finishRow; i++) {
            requestShowRow(i);
        }
    }

    private void calculateVisibleRows() {
        if (container == null) {
            return;
        }
        // calculating first visible row (it may be partially)
        int scrollY = container.getScrollY();
        int scrollHeight = container.getHeight();
        int offset = -scrollY;
        // offset is the top of row i relative to the viewport, scanning at most 1000 rows.
        // Example: height 100, scrollY 250, viewport 300 gives startRow 2 (top -50) and finishRow
        // 6 (top 350 ≥ 300). If no row matches a test, that field keeps its old value.
        for (int i = 0; i < 1000; i++) {
            int h = getRowHeight(i);
            if (offset <= 0 && offset + h > 0) {
                startRow = i;
            }
            if (offset >= scrollHeight) {
                finishRow = i;
                break;
            }
            offset += h;
        }
    }

    protected void scrollToRow(int row) {
        if (container == null) {
            return;
        }
        // get current screen offset
        int scrollY = container.getScrollY();
        int scrollHeight = container.getHeight();

        // calculate offset of row
        int offset = -scrollY;
        // Sums the heights of the rows above the target to find its top relative to the viewport.
        for (int i = 0; i < row; i++) {
            offset += getRowHeight(i);
        }
        int h = getRowHeight(row);
        // check correct offset
        if (offset < 0) {
            container.scrollBy(0, offset);
        } else if (offset + h > scrollHeight) {
            container.scrollBy(0, offset + h - scrollHeight);
        }
    }

    //
    // Activate and free rows
    //

    private class ActivateRequest {
        @NonNull
        final Completable request;
        final int rowIndex;

        ActivateRequest(@NonNull Completable request, int rowIndex) {
            this.request = request;
            this.rowIndex = rowIndex;
        }
    }

    /**
     * The request at index 0 is the one running while isLoadingRequest is true.
     */
    private final List<ActivateRequest> showRequestList = new ArrayList<>();
    private boolean isLoadingRequest = false;

    /**
     * Ignores a row that is already queued or running, so no row is shown twice at the same time.
     */
    private void requestShowRow(int rowIndex) {
        for (MassiveContentPanel<ModuleView, ItemType>.ActivateRequest o : showRequestList) {
            if (o.rowIndex == rowIndex) {
                return;
            }
        }
        // showRow builds the Completable now, but it is only subscribed when it reaches the head
        // of the queue.
        ActivateRequest r = new ActivateRequest(showRow(rowIndex), rowIndex);
        showRequestList.add(r);
        runShowRequest();
    }

    private void requestFreeRow(int rowIndex) {
        // Iterates backwards so that removing an entry does not shift entries not yet checked.
        // This can also remove the running head, which the completion callback detects.
        for (int i = showRequestList.size() - 1; i >= 0; i--) {
            if (showRequestList.get(i).rowIndex == rowIndex) {
                showRequestList.remove(i);
            }
        }
        freeRow(rowIndex);
    }

    private void runShowRequest() {
        // Allows only one subscription in flight; each completion or error calls this method again
        // to start the next request.
        if (isLoadingRequest) {
            return;
        }
        if (showRequestList.size() == 0) {
            return;
        }
        isLoadingRequest = true;
        ActivateRequest request = showRequestList.get(0);

        request.request
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable e) throws Exception {
                        // Reports the failure to the delegate before the error consumer below
                        // dequeues the request.
                        delegate.showError(e);
                    }
                })
                .subscribe(new Action() {
                    @Override
                    public void run() throws Exception {
                        // If the head is no longer this request, the row was freed while it was
                        // loading, so freeRow runs again to undo the show that just finished.
                        if (showRequestList.size() != 0 && showRequestList.get(0) == request) {
                            showRequestList.remove(0);
                        } else {
                            freeRow(request.rowIndex);
                        }
                        isLoadingRequest = false;
                        runShowRequest();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable e) throws Exception {
                        // A failed row leaves the queue so the next request can run.
                        if (showRequestList.size() != 0 && showRequestList.get(0) == request) {
                            showRequestList.remove(0);
                        }
                        isLoadingRequest = false;
                        runShowRequest();
                    }
                });
    }

    @NonNull
    protected abstract Completable showRow(int index);

    protected abstract void freeRow(int index);

    //
    // View Caching
    //

    private final List<ItemType> viewCache = new ArrayList<>();

    @NonNull
    protected abstract ItemType generateView();

    protected void freeView(@NonNull ItemType v) {
        // Prevents the same view from being cached twice, which would let getView hand it out to
        // two rows.
        if (!viewCache.contains(v)) {
            viewCache.add(v);
        }
    }

    @NonNull
    public ItemType getView() {
        // Reuses the oldest cached view, and generates a new one only when the cache is empty.
        if (viewCache.size() == 0) {
            return generateView();
        } else {
            return viewCache.remove(0);
        }
    }

    protected Rect getVisibleArea() {
        if (container == null) {
            // Without a container the whole module view counts as visible; with one, the rectangle
            // is the viewport in content coordinates.
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        } else {
            return new Rect(0, container.getScrollY(), view.getWidth(), container.getScrollY() + container.getHeight());
        }
    }

    protected int getRowHeight(int index) {
        // All rows share rowHeight by default; subclasses can override this for rows of different
        // heights, and both the window calculation and scrollToRow follow the override.
        return rowHeight;
    }

}
