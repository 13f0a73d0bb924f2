/*
 * Lays children out in a grid filled row by row, each column as wide as its widest cell and each
 * row as tall as its tallest. onMeasure runs a fixed sequence: collect cells, choose the largest
 * fitting column count, pad a single fitting row with empty columns, spread spare width into the
 * gaps, build rows, then measure each child exactly. The column and row lists are fields that
 * onLayout reads, so a measure pass must come first; child i sits at column i % count and row i /
 * count.
 */
package ru.dalviza.sotalcloud.Utility.View.Collection;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class GridCollection extends BaseCollection {

    /**
     * Rebuilt on every measure pass; index i holds column i of the grid.
     */
    private final List<ColumnInfo> columnInfoList = new ArrayList<>();
    private final List<RowInfo> rowInfoList = new ArrayList<>();

    public GridCollection(Context context) {
        super(context);
    }

    public GridCollection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridCollection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // An UNSPECIFIED width means no limit and is passed on as null; AT_MOST and EXACTLY both
        // use their size as the limit. The height spec is never read.
        Integer constraintWith = widthMode == MeasureSpec.UNSPECIFIED ? null : widthSize;

        List<CellInfo> contentInfoList = getContentInfo(constraintWith);

        divideContentOnColumns(contentInfoList, constraintWith);

        //если все ячейки уместились в одну строку, увеличим количество колонок до ограничения ширины
        fillContentList(contentInfoList, constraintWith);
        stretchColumnsForWidth(constraintWith);
        createRows(contentInfoList);
        setMeasure(contentInfoList);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxColumnCount = columnInfoList.size();

        // The first column starts at x 0, so its own left margin is never applied, matching
        // getColumnsWidth.
        int top = 0;
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            int columnIndex = i % maxColumnCount;
            int rowIndex = i / maxColumnCount;

            ColumnInfo columnInfo = columnInfoList.get(columnIndex);
            RowInfo rowInfo = rowInfoList.get(rowIndex);

            if (columnIndex == 0) {
                top += rowInfo.topMargin;
                if (rowIndex > 0) {
                    // On a new row, the row's top margin is added, plus, after the first row, the
                    // previous row's height and bottom margin. With rows of top 2, height 40,
                    // bottom 3, row 0 sits at 2 and row 1 at 2 + 40 + 3 + 2 = 47.
                    top += rowInfoList.get(rowIndex - 1).height + rowInfoList.get(rowIndex - 1).bottomMargin;
                    left = 0;
                }
            } else if (columnIndex > 0) {
                // Moving right skips the previous cell and its right margin; this column's left
                // margin is added next.
                left += columnInfoList.get(columnIndex - 1).width + columnInfoList.get(columnIndex - 1).rightMargin;
            }
            if (columnIndex > 0) left += columnInfo.leftMargin;

            getChildAt(i).layout(left, top, left + columnInfo.width, top + rowInfo.height);
        }
    }

    private void divideContentOnColumns(@NonNull List<CellInfo> contentInfoList, @Nullable Integer widthConstraint) {
        // Tries column counts from the number of cells down to 1 and keeps the first that fits, so
        // the widest fitting grid wins. If even one column is too wide, the loop ends with the
        // single-column layout in place. Without a limit, every cell gets its own column in one
        // row.
        if (widthConstraint != null && contentInfoList.size() != 0) {
            for (int columnCount = contentInfoList.size(); columnCount > 0; columnCount--) {
                createColumns(contentInfoList, columnCount);
                if (getColumnsWidth() <= widthConstraint) {
                    return;
                }
            }
        } else {
            createColumns(contentInfoList);
        }
    }

    private void createColumns(@NonNull List<CellInfo> contentInfoList) {
        columnInfoList.clear();

        for (int columnOfRowIndex = 0; columnOfRowIndex < contentInfoList.size(); columnOfRowIndex++) {
            CellInfo cellInfo = contentInfoList.get(columnOfRowIndex);
            ColumnInfo columnInfo = cellInfo.columnInfo();
            columnInfoList.add(columnInfo);
        }
    }

    private void createColumns(@NonNull List<CellInfo> contentInfoList, int columnCount) {
        columnInfoList.clear();

        for (int i = 0; i < columnCount; i++) {
            ColumnInfo columnInfo = calcColumnInfo(contentInfoList, i, columnCount);
            columnInfoList.add(columnInfo);
        }
    }

    private ColumnInfo calcColumnInfo(@NonNull List<CellInfo> contentInfoList, int columnIndex, int columnCount) {
        ColumnInfo columnInfo = new ColumnInfo();

        // A column's cells are every columnCount-th entry from columnIndex: with 5 cells and 2
        // columns, column 1 merges cells 1 and 3.
        for (int i = columnIndex; i < contentInfoList.size(); i += columnCount) {
            CellInfo cellInfo = contentInfoList.get(i);
            columnInfo.max(cellInfo.columnInfo());
        }

        return columnInfo;
    }

    /**
     * Leaves out the first column's left margin and the last column's right margin. Two columns of
     * left 4, width 10, right 6 give 10 + 6 + 4 + 10 = 30.
     */
    private int getColumnsWidth() {
        int columnsWidth = 0;
        for (int i = 0; i < columnInfoList.size(); i++) {
            ColumnInfo columnInfo = columnInfoList.get(i);
            if (i == 0) {
                columnsWidth += columnInfo.width + columnInfo.rightMargin;
            } else if (i == columnInfoList.size() - 1) {
                columnsWidth += columnInfo.leftMargin + columnInfo.width;
            } else {
                columnsWidth += columnInfo.columnWidth();
            }
        }
        return columnsWidth;
    }

    private int getRowsHeight() {
        int rowsHeight = 0;
        for (RowInfo rowInfo : rowInfoList) {
            rowsHeight += rowInfo.rowHeight();
        }
        return rowsHeight;
    }

    /**
     * Applies only when every cell sits in one row that fits. It appends copies of the last column
     * until the width overflows, then drops the one that overflowed.
     * The added columns hold no children, so all cells stay in row 0.
     */
    private void fillContentList(@NonNull List<CellInfo> contentInfoList, @Nullable Integer widthConstraint) {
        if (contentInfoList.size() > 0
                && contentInfoList.size() == columnInfoList.size()
                && widthConstraint != null
                && getColumnsWidth() <= widthConstraint) {
            // The loop stops on the first copy that overflows, which the following remove takes
            // back out.
            while (getColumnsWidth() <= widthConstraint) {
                ColumnInfo columnInfo = new ColumnInfo();
                columnInfo.max(columnInfoList.get(columnInfoList.size() - 1));
                columnInfoList.add(columnInfo);
            }
            columnInfoList.remove(columnInfoList.size() - 1);
        }
    }

    private void stretchColumnsForWidth(@Nullable Integer widthConstraint) {
        if (widthConstraint == null) return;

        int columnCount = columnInfoList.size();

        // Spare width goes into the 2n-2 inner margins, and each slot takes the remaining spare
        // divided by the slots left. Three columns with 10 spare get +2, +2, +3, +3 in turn (10/4,
        // 8/3, 6/2, 3/1). With one column no slot is touched, so the zero split count is never
        // divided by.
        int additionalWidth = widthConstraint - getColumnsWidth();

        int splitCount = columnCount * 2 - 2;
        int margin;

        for (int i = 0; i < columnCount; i++) {
            ColumnInfo columnInfo = columnInfoList.get(i);

            if (i > 0) {
                margin = additionalWidth / splitCount;
                additionalWidth -= margin;
                splitCount--;
                columnInfo.leftMargin = columnInfo.leftMargin + margin;
            }
            if (i < columnCount - 1) {
                margin = additionalWidth / splitCount;
                additionalWidth -= margin;
                splitCount--;
                columnInfo.rightMargin = columnInfo.rightMargin + margin;
            }
        }
    }

    private void createRows(@NonNull List<CellInfo> contentInfoList) {
        rowInfoList.clear();

        // Placeholder only; index 0 always opens a fresh row.
        RowInfo rowInfo = new RowInfo();
        for (int i = 0; i < contentInfoList.size(); i++) {
            if (i % columnInfoList.size() == 0) {
                rowInfo = new RowInfo();
                rowInfoList.add(rowInfo);
            }

            CellInfo contentInfo = contentInfoList.get(i);
            rowInfo.max(contentInfo.rowInfo());
        }
    }

    /**
     * устанавливаем размер для каждого дочернего View,
     * определяем ширину и высоту коллекции на основе всех размеров
     *
     * @param contentInfoList Список информации о размещении содержимого
     */
    private void setMeasure(@NonNull List<CellInfo> contentInfoList) {
        for (int i = 0; i < contentInfoList.size(); i++) {
            int columnIndex = i % columnInfoList.size();
            ColumnInfo columnInfo = columnInfoList.get(columnIndex);

            int rowIndex = i / columnInfoList.size();
            RowInfo rowInfo = rowInfoList.get(rowIndex);

            // Children are measured EXACTLY to their cell, so smaller ones are stretched to fill
            // it.
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(columnInfo.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowInfo.height, MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(getColumnsWidth(), getRowsHeight());
    }
}
