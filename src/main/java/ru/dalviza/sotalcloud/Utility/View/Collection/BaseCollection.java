/*
 * Measures each child of a frame layout and reduces it to a cell record of size plus four margins,
 * which subclasses arrange into grids or wrapped lines. A cell splits into horizontal and vertical
 * parts, and those parts merge field by field by maximum. A column or row therefore ends up as
 * large as its largest member, with the largest margin on each side.
 */
package ru.dalviza.sotalcloud.Utility.View.Collection;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class BaseCollection extends FrameLayout {


    public BaseCollection(Context context) {
        super(context);
        // Touches are dropped while another visible window covers the view; all three constructors
        // set this.
        setFilterTouchesWhenObscured(true);
    }

    public BaseCollection(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilterTouchesWhenObscured(true);
    }

    public BaseCollection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFilterTouchesWhenObscured(true);
    }


    /**
     * Returns one cell per child in child order, so list index i matches getChildAt(i), which the
     * subclasses rely on. A null width means no limit; otherwise the width is capped AT_MOST
     * availableWidth while the height stays unspecified.
     */
    @NonNull
    protected List<CellInfo> getContentInfo(@Nullable Integer availableWidth) {
        List<CellInfo> contentInfoList = new ArrayList<>(getChildCount());

        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            CellInfo cellInfo = new CellInfo();
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            cellInfo.margins = new Rect(
                    layoutParams.leftMargin,
                    layoutParams.topMargin,
                    layoutParams.rightMargin,
                    layoutParams.bottomMargin);

            if (availableWidth == null) {
                // A spec of 0 is UNSPECIFIED with size 0, so the child reports its natural size.
                view.measure(0, 0);
            } else {
                view.measure(
                        MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                        0);
            }
            cellInfo.width = view.getMeasuredWidth();
            cellInfo.height = view.getMeasuredHeight();
            // Wrap and match values are negative, so only a fixed size overrides. With
            // availableWidth 200, a declared width of 250 is ignored, while a fixed height always
            // wins.
            if (layoutParams.width > 0 && (availableWidth == null || layoutParams.width <= availableWidth)) {
                cellInfo.width = layoutParams.width;
            }
            if (layoutParams.height > 0) {
                cellInfo.height = layoutParams.height;
            }
            contentInfoList.add(cellInfo);
        }

        return contentInfoList;
    }


    protected class CellInfo {
        protected int width;
        protected int height;
        @NonNull
        protected Rect margins = new Rect();

        @NonNull
        protected ColumnInfo columnInfo() {
            ColumnInfo columnInfo = new ColumnInfo();
            columnInfo.leftMargin = margins.left;
            columnInfo.width = width;
            columnInfo.rightMargin = margins.right;
            return columnInfo;
        }

        @NonNull
        protected RowInfo rowInfo() {
            RowInfo rowInfo = new RowInfo();
            rowInfo.topMargin = margins.top;
            rowInfo.height = height;
            rowInfo.bottomMargin = margins.bottom;
            return rowInfo;
        }
    }

    protected class ColumnInfo {
        protected int leftMargin;
        protected int width;
        protected int rightMargin;

        protected int columnWidth() {
            return leftMargin + width + rightMargin;
        }

        /**
         * Each field takes its own maximum: left 4, width 10, right 2 merged with left 1, width
         * 30, right 6 gives 4, 30, 6.
         */
        protected void max(ColumnInfo columnInfo) {
            leftMargin = Math.max(leftMargin, columnInfo.leftMargin);
            width = Math.max(width, columnInfo.width);
            rightMargin = Math.max(rightMargin, columnInfo.rightMargin);
        }
    }

    protected class RowInfo {
        protected int topMargin;
        protected int height;
        protected int bottomMargin;

        protected int rowHeight() {
            return topMargin + height + bottomMargin;
        }

        protected void max(RowInfo rowInfo) {
            topMargin = Math.max(topMargin, rowInfo.topMargin);
            height = Math.max(height, rowInfo.height);
            bottomMargin = Math.max(bottomMargin, rowInfo.bottomMargin);
        }
    }
}
