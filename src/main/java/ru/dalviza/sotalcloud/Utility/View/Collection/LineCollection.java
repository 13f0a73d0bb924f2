/*
 * Flows children left to right and wraps to a new line when the next one would pass the available
 * width, each line as tall as its tallest child. onMeasure groups cells into lines and measures
 * each child exactly to its own width and the line height. onLayout walks the same line list in
 * child order, so measure must fill it first.
 */
package ru.dalviza.sotalcloud.Utility.View.Collection;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class LineCollection extends BaseCollection {


    /**
     * Together, the lines' column lists hold every child once, in child order.
     */
    private final List<ComplexRowInfo> rowInfoList = new ArrayList<>();

    public LineCollection(Context context) {
        super(context);
    }

    public LineCollection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineCollection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        Integer constraintWith = widthMode == MeasureSpec.UNSPECIFIED ? null : widthSize;

        List<CellInfo> contentInfoList = getContentInfo(constraintWith);

        calculateRows(contentInfoList, constraintWith);
        setMeasure();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int currentTop = 0;
        int currentChild = 0;

        for (ComplexRowInfo rowInfo : rowInfoList) {
            int currentLeft = 0;
            currentTop += rowInfo.topMargin;

            for (int i = 0; i < rowInfo.columnList.size(); i++) {
                ColumnInfo columnInfo = rowInfo.columnList.get(i);
                // The first child's left margin is skipped, mirroring width().
                if (i > 0) {
                    currentLeft += columnInfo.leftMargin;
                }
                getChildAt(currentChild).layout(
                        currentLeft,
                        currentTop,
                        currentLeft + columnInfo.width,
                        currentTop + rowInfo.height);

                currentChild++;
                currentLeft += columnInfo.width + columnInfo.rightMargin;
            }

            currentTop += rowInfo.height + rowInfo.bottomMargin;
        }
    }

    private void calculateRows(@NonNull List<CellInfo> contentInfoList, @Nullable Integer widthConstraint) {
        rowInfoList.clear();
        if (widthConstraint == null) {
            rowInfoList.add(getRow(contentInfoList, 0, contentInfoList.size()));
        } else {
            int firstIndexOfRow = 0;
            for (int i = 0; i < contentInfoList.size(); i++) {
                // Greedy wrap: the current line is tested with cell i + 1 added, and closes at i
                // if that is too wide. A lone child wider than the limit still gets its own line.
                // With limit 100 and widths 40, 50, 30, no margins: 40 + 50 = 90 fits, 90 + 30 =
                // 120 does not, giving lines {40, 50} and {30}.
                ComplexRowInfo rowInfo = getRow(contentInfoList, firstIndexOfRow, i - firstIndexOfRow + 1);
                if (i == contentInfoList.size() - 1) {
                    rowInfoList.add(rowInfo);
                    break;
                }
                ComplexRowInfo nextRowInfo = getRow(contentInfoList, firstIndexOfRow, i - firstIndexOfRow + 2);
                if (nextRowInfo.width() > widthConstraint) {
                    rowInfoList.add(rowInfo);
                    firstIndexOfRow = i + 1;
                }
            }
        }
    }

    private ComplexRowInfo getRow(@NonNull List<CellInfo> contentInfoList, int firstInRow, int count) {
        ComplexRowInfo rowInfo = new ComplexRowInfo();
        for (int i = firstInRow; i < firstInRow + count; i++) {
            CellInfo cellInfo = contentInfoList.get(i);
            rowInfo.max(cellInfo.rowInfo());
            rowInfo.columnList.add(cellInfo.columnInfo());
        }
        return rowInfo;
    }

    private void setMeasure() {
        int rowIndex = 0;

        int columnCountInFullRows = 0;
        for (int i = 0; i < getChildCount(); i++) {
            ComplexRowInfo rowInfo = rowInfoList.get(rowIndex);
            if (columnCountInFullRows + rowInfo.columnList.size() <= i) {
                columnCountInFullRows += rowInfo.columnList.size();
                rowIndex++;
                rowInfo = rowInfoList.get(rowIndex);
            }

            ColumnInfo columnInfo = rowInfo.columnList.get(i - columnCountInFullRows);

            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(columnInfo.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowInfo.height, MeasureSpec.EXACTLY)
            );
        }

        int measuredWidth = 0;
        int measuredHeight = 0;

        // Width is the widest line without outer margins; height adds every line with both
        // margins.
        for (ComplexRowInfo rowInfoItem : rowInfoList) {
            measuredWidth = Math.max(rowInfoItem.width(), measuredWidth);
            measuredHeight += rowInfoItem.rowHeight();
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }


    /**
     * Информация о строке. строка содержит список колонок
     */
    private class ComplexRowInfo extends BaseCollection.RowInfo {
        /**
         * One column entry per child on this line; the inherited fields hold the line's merged
         * vertical size.
         */
        final List<ColumnInfo> columnList = new ArrayList<>();

        /**
         * Ширина строки в пикселях с учетом отступов между колонками
         */
        int width() {
            // Columns (left 4, width 10, right 6) and (left 3, width 20, right 5) give 10 + 6 + 3
            // + 20 = 39.
            int width = 0;
            for (int i = 0; i < columnList.size(); i++) {
                ColumnInfo columnInfo = columnList.get(i);
                if (i > 0) {
                    width += columnInfo.leftMargin;
                }
                width += columnInfo.width;
                if (i < columnList.size() - 1) {
                    width += columnInfo.rightMargin;
                }
            }
            return width;
        }
    }
}
