/*
 * Arranges child views in rows that wrap to the available width, with every row's columns aligned
 * to widths taken from the first row. onMeasure measures each child and wraps the resulting
 * ChildInfo records into RowInfo rows. It then widens margins so the rows follow the first row's
 * columns. The rows stay in rowInfoList, which onLayout and getShadowInset read, so both depend on
 * an earlier measure pass. Each child's box is a content area plus shadow insets taken from the
 * nearest BaseView, so shadows extend beyond the content box. After layout, a Delegate is told the
 * first row's child count and height.
 */
package ru.dalviza.sotalcloud.Utility.View;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Base.BaseView;
import ru.dalviza.sotalcloud.Utility.Data.Inset;
import ru.dalviza.sotalcloud.Utility.Data.Size;

public class ViewContainer extends BaseView {

    //region Delegate

    public interface Delegate {
        /**
         * Called from onLayout whenever at least one row exists. It receives the number of
         * children in the first row and that row's height (its tallest child plus that child's top
         * and bottom margins).
         */
        void updateContent(int rowContentsCount, int rowHeight);
    }

    //endregion

    //region Properties

    private final List<RowInfo> rowInfoList = new ArrayList<>();
    /**
     * On each side the container uses the larger of this padding and the rows' shadow inset, so
     * shadows can sit inside the padding. Row wrapping subtracts only this padding from the
     * available width.
     */
    private final Inset padding = new Inset();

    /**
     * Optional listener; when null, onLayout skips the notification.
     */
    @Nullable
    public Delegate delegate;

    //endregion

    //region Initialization

    public ViewContainer(Context context) {
        this(context, null);
    }

    public ViewContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //endregion

    //region Layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Order matters: children are measured before rows are split, and rows must exist before
        // stretching reads the first row. Both steps mutate the same ChildInfo objects.
        separateInfoListByRows(updateChildInfoList(widthMeasureSpec, heightMeasureSpec), widthMeasureSpec);
        stretchRowsWidth(widthMeasureSpec);

        Size contentSize = calculateContentSize();
        // The shadow inset is derived from the rows just built, so it must be read after wrapping
        // and stretching.
        Inset shadowInset = getShadowInset();

        contentSize.width += Math.max(shadowInset.left, padding.left) + Math.max(shadowInset.right, padding.right);
        contentSize.height += Math.max(shadowInset.top, padding.top) + Math.max(shadowInset.bottom, padding.bottom);

        // Only the height honours an exact spec; the width is always the computed content width
        // plus insets.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            contentSize.height = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(contentSize.width, contentSize.height);
    }

    /**
     * Copies the four values into the container's own Inset, so later changes to the argument have
     * no effect; null resets every side to zero. The values are used on the next measure and
     * layout.
     */
    public void setPadding(@Nullable Inset padding) {
        if (padding == null) {
            this.padding.left = this.padding.top = this.padding.right = this.padding.bottom = 0;
        } else {
            this.padding.left = padding.left;
            this.padding.top = padding.top;
            this.padding.right = padding.right;
            this.padding.bottom = padding.bottom;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows start at the same offsets that onMeasure added to the size, so content plus insets
        // matches the measured dimensions.
        Inset shadowInset = getShadowInset();
        int currentLeft = Math.max(shadowInset.left, padding.left);
        int currentTop = Math.max(shadowInset.top, padding.top);

        // Rows stack with no gap, each advancing the top by its content height; shadows extend
        // outside these bands.
        for (RowInfo rowInfo : rowInfoList) {
            rowInfo.layoutContent(currentLeft, currentTop);
            currentTop += rowInfo.contentHeight();
        }

        if (delegate != null && rowInfoList.size() > 0) {
            RowInfo rowContent = rowInfoList.get(0);
            Log.d("ViewContainer", String.format("onLayout rowContentList:%d", rowContent.contentList.size()));
            delegate.updateContent(rowContent.contentList.size(), rowContent.contentHeight());
        }
    }

    @NonNull
    private List<ChildInfo> updateChildInfoList(int widthMeasureSpec, int heightMeasureSpec) {
        List<ChildInfo> childInfoList = new ArrayList<>();
        // An exact parent size becomes an upper bound, so children wrap their content instead of
        // each filling the container. The same bound is given to every child regardless of its
        // row.
        int widthSpec = defineMeasureSpec(widthMeasureSpec);
        int heightSpec = defineMeasureSpec(heightMeasureSpec);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthSpec, heightSpec);
            childInfoList.add(new ChildInfo(child));
        }

        return childInfoList;
    }

    private int defineMeasureSpec(int measureSpec) {
        // AT_MOST and UNSPECIFIED specs pass through unchanged.
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(measureSpec), MeasureSpec.AT_MOST)
                : measureSpec;
    }

    /**
     * Greedy wrap: all children start in one row. While a row holds more than one child and is too
     * wide, its last child moves to the front of the next row, which is checked in turn, so order
     * is kept. A row never drops below one child, so a child wider than the limit gets a row to
     * itself. Example: limit 100 with three 40-wide children and no margins gives a 120-wide row;
     * the third child moves down, leaving rows [40,40] and [40].
     */
    private void separateInfoListByRows(@NonNull List<ChildInfo> infoList, int widthMeasureSpec) {
        rowInfoList.clear();

        RowInfo firstInfo = new RowInfo();
        firstInfo.contentList.addAll(infoList);
        rowInfoList.add(firstInfo);

        // Without a width limit, everything stays in a single row.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) return;

        int maxWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - padding.left - padding.right);

        for (int i = 0; i < rowInfoList.size(); i++) {
            RowInfo rowInfo = rowInfoList.get(i);

            while (rowInfo.contentList.size() > 1 && rowInfo.contentWidth() > maxWidth) {
                // Reuses the following row if it exists, so several overflowing children keep
                // their order there.
                RowInfo nextInfo = rowInfoList.size() > i + 1 ? rowInfoList.get(i + 1) : new RowInfo();

                if (rowInfoList.size() <= i + 1) rowInfoList.add(nextInfo);

                ChildInfo childInfo = rowInfo.contentList.remove(rowInfo.contentList.size() - 1);
                nextInfo.contentList.add(0, childInfo);
            }
        }
    }

    private void stretchRowsWidth(int widthMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) return;
        if (rowInfoList.isEmpty()) return;

        int wrapWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - padding.left - padding.right);
        boolean needToStretch = isNeedToStretch(wrapWidth);

        int[] columnWidths = rowInfoList.get(0).calculateColumnsWidth(wrapWidth, needToStretch);

        for (RowInfo rowInfo : rowInfoList) {
            rowInfo.stretchRow(columnWidths);
        }
    }

    private boolean isNeedToStretch(int wrapWidth) {
        // Several rows mean the first row was already full, so its columns are spread over the
        // available width.
        if (rowInfoList.size() > 1) return true;
        if (rowInfoList.size() == 0) return false;

        RowInfo rowInfo = rowInfoList.get(0);

        // With one child the answer does not matter, because calculateColumnsWidth gives a single
        // child the full width anyway.
        if (rowInfo.contentList.size() <= 1) return false;

        // Temporarily append one more child to check whether the row would overflow
        ChildInfo newChild = rowInfo.contentList.get(0);

        // The same ChildInfo is added again, so the test asks whether one more item as wide as the
        // first would still fit. This addition also makes the previous last child count its right
        // margin, since contentWidth(i) drops that margin only for the final entry.
        rowInfo.contentList.add(newChild);

        boolean result = rowInfo.contentWidth() > wrapWidth;

        // Removes the temporary entry so the row is unchanged for the steps that follow.
        rowInfo.contentList.remove(rowInfo.contentList.size() - 1);

        return result;
    }

    @NonNull
    private Size calculateContentSize() {
        // Width is the widest row and height is the sum of row heights, matching how onLayout
        // stacks the rows.
        Size result = new Size();

        for (RowInfo rowInfo : rowInfoList) {
            result.width = Math.max(result.width, rowInfo.contentWidth());
            result.height += rowInfo.contentHeight();
        }

        return result;
    }

    @NonNull
    @Override
    public Inset getShadowInset() {
        Inset result = new Inset();

        for (RowInfo rowInfo : rowInfoList) {
            result.left = Math.max(result.left, rowInfo.visualLeftMargin());
            result.right = Math.max(result.right, rowInfo.visualRightMargin());
        }

        if (rowInfoList.size() > 0) {
            result.top = rowInfoList.get(0).visualTopMargin();
            result.bottom = rowInfoList.get(rowInfoList.size() - 1).visualBottomMargin();
        }

        return result;
    }

    //endregion

    //region Private classes

    private class ChildInfo {
        //region Properties

        int contentLeftMargin;
        /**
         * Content margins start from the BaseView margin inset; stretchRow later grows the left
         * and right ones to align columns.
         */
        int contentTopMargin;
        int contentRightMargin;
        int contentBottomMargin;
        /**
         * Shadow overhang on each side; the view is laid out larger than its content by these
         * amounts.
         */
        final int visualLeftMargin;
        final int visualTopMargin;
        final int visualRightMargin;
        final int visualBottomMargin;
        /**
         * Measured width minus the horizontal shadow; stretchRow widens it for a child that is
         * alone in its row.
         */
        int contentWidth;
        final int contentHeight;

        @NonNull
        private View source;

        //endregion

        //region Initialization

        ChildInfo(@NonNull View source) {
            // Margins and shadows come from the view itself if it is a BaseView, otherwise from a
            // BaseView found by following first children; a view with no such BaseView gets
            // all-zero insets.
            BaseView viewObject = findViewObject(source);

            if (viewObject != null) {
                contentLeftMargin = viewObject.getMarginInset().left;
                contentTopMargin = viewObject.getMarginInset().top;
                contentRightMargin = viewObject.getMarginInset().right;
                contentBottomMargin = viewObject.getMarginInset().bottom;

                Inset shadowInset = viewObject.getShadowInset();
                visualLeftMargin = shadowInset.left;
                visualTopMargin = shadowInset.top;
                visualRightMargin = shadowInset.right;
                visualBottomMargin = shadowInset.bottom;
            } else {
                contentLeftMargin = contentTopMargin = contentRightMargin = contentBottomMargin =
                        visualLeftMargin = visualTopMargin = visualRightMargin = visualBottomMargin = 0;
            }

            // Example: a measured width of 120 with a shadow of 10 on both sides gives a content
            // width of 100.
            contentWidth = source.getMeasuredWidth() - visualLeftMargin - visualRightMargin;
            contentHeight = source.getMeasuredHeight() - visualTopMargin - visualBottomMargin;

            this.source = source;
        }

        @Nullable
        private BaseView findViewObject(@NonNull View source) {
            if (source instanceof BaseView) return (BaseView) source;

            if (source instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) source;
                if (container.getChildCount() > 0) {
                    // Only the first child of each group is searched, descending depth first.
                    return findViewObject(container.getChildAt(0));
                }
            }

            return null;
        }

        //endregion

        //region Layout

        void layout(int l, int t) {
            // Right and bottom are computed before l and t shift, so the view spans content plus
            // shadow: l=50, content 100 and shadow 10 on each side lay it out from 40 to 160.
            int r = l + contentWidth + visualRightMargin;
            int b = t + contentHeight + visualBottomMargin;
            l -= visualLeftMargin;
            t -= visualTopMargin;
            source.layout(l, t, r, b);
        }

        //endregion
    }

    private class RowInfo {
        //region Properties

        final List<ChildInfo> contentList = new ArrayList<>();

        //endregion

        //region Size calculation

        int contentWidth() {
            int width = 0;

            for (int i = 0; i < contentList.size(); i++) {
                width += contentWidth(i);
            }

            return width;
        }

        private int contentWidth(int index) {
            ChildInfo childInfo = contentList.get(index);
            int width = (index > 0 ? childInfo.contentLeftMargin : 0) + childInfo.contentWidth;

            return index < contentList.size() - 1 ? width + childInfo.contentRightMargin : width;
        }

        int contentHeight() {
            int height = 0;

            for (int i = 0; i < contentList.size(); i++) {
                ChildInfo child = contentList.get(i);
                height = Math.max(height, child.contentTopMargin + child.contentHeight + child.contentBottomMargin);
            }

            return height;
        }

        int visualLeftMargin() {
            if (contentList.size() == 0) return 0;
            else return contentList.get(0).visualLeftMargin;
        }

        /**
         * How far any child's top shadow reaches above the row band. A shorter child is centred,
         * so half its slack absorbs part of its shadow. Example: row 100, child outer height 80,
         * shadow 15 gives 15 - 10 = 5; the result never goes below zero.
         */
        int visualTopMargin() {
            int contentHeight = contentHeight();
            int top = 0;

            for (ChildInfo childInfo : contentList) {
                int diff = contentHeight - (childInfo.contentTopMargin + childInfo.contentHeight + childInfo.contentBottomMargin);
                top = Math.max(top, childInfo.visualTopMargin - (diff / 2));
            }

            return top;
        }

        int visualRightMargin() {
            if (contentList.size() == 0) return 0;
            else return contentList.get(contentList.size() - 1).visualRightMargin;
        }

        /**
         * Mirror of visualTopMargin for the lower edge, using the same integer halving of the
         * slack.
         */
        int visualBottomMargin() {
            int contentHeight = contentHeight();
            int bottom = 0;

            for (ChildInfo childInfo : contentList) {
                int diff = contentHeight - (childInfo.contentTopMargin + childInfo.contentHeight + childInfo.contentBottomMargin);
                bottom = Math.max(bottom, childInfo.visualBottomMargin - (diff / 2));
            }

            return bottom;
        }

        @NonNull
        int[] calculateColumnsWidth(int maxWidth, boolean needToStretch) {
            if (contentList.size() == 1) return new int[] { maxWidth };

            int spaceWidth = contentWidth();
            // Spare space is the available width minus the row width; without stretching, columns
            // keep their natural widths.
            int leftWidth = needToStretch ? maxWidth - spaceWidth : 0;
            // Outer columns get weight 1, inner columns weight 2
            int sumOfWeight = (contentList.size() - 1) * 2;
            int[] result = new int[contentList.size()];

            for (int i = 0; i < contentList.size(); i++) {
                result[i] = contentWidth(i);

                int weight = i == 0 || i == contentList.size() - 1 ? 1 : 2;
                // Each column takes its weighted share of what is still unassigned, and the
                // remaining weight shrinks too, so rounding leftovers land in the last column.
                // Example: 10 spare with weights 1,2,1 gives 10*1/4=2, then 8*2/3=5, then 3*1/1=3.
                int fineFor = (leftWidth * weight) / sumOfWeight;

                result[i] += fineFor;
                leftWidth -= fineFor;
                sumOfWeight -= weight;
            }

            return result;
        }

        //endregion

        //region Layout

        void stretchRow(int[] columnWidths) {
            if (columnWidths == null) return;
            // A lone child absorbs the difference into its content width rather than its margins,
            // ending exactly at the first column's width.
            if (contentList.size() == 1 && columnWidths.length >= 1) {
                ChildInfo child = contentList.get(0);

                int fineFor = columnWidths[0] - contentWidth(0);
                child.contentWidth += fineFor;
                return;
            }

            for (int i = 0; i < contentList.size() && columnWidths.length > i; i++) {
                ChildInfo child = contentList.get(i);

                int width;
                int contentWidth;

                try {
                    // In a row with fewer children than columns, its last child takes the last
                    // column's width, while earlier children use their own index.
                    if (contentList.size() < columnWidths.length) {
                        width = (i == contentList.size() - 1)
                                ? columnWidths[columnWidths.length - 1]
                                : columnWidths[i];
                        contentWidth = contentWidth(i);
                    } else {
                        width = columnWidths[i];
                        contentWidth = contentWidth(i);
                    }
                } catch (Exception e) {
                    width = columnWidths[i];
                    contentWidth = contentWidth(i);
                }

                // Gap between the target column width and the child's current span, including the
                // margins that contentWidth(i) counts.
                int diff = width - contentWidth;

                // Extra space goes into margins, not content. The first child grows rightward and
                // the last grows leftward. Inner children split the space evenly, so an odd
                // difference loses one unit to integer division.
                if (i == 0) {
                    child.contentRightMargin += diff;
                } else if (i == contentList.size() - 1) {
                    child.contentLeftMargin += diff;
                } else {
                    child.contentLeftMargin += diff / 2;
                    child.contentRightMargin += diff / 2;
                }
            }
        }

        /**
         * Places children left to right; the first child's left margin is skipped, matching
         * contentWidth(i).
         */
        void layoutContent(int startLeft, int startTop) {
            int contentHeight = contentHeight();

            for (int i = 0; i < contentList.size(); i++) {
                ChildInfo contentInfo = contentList.get(i);

                if (i > 0) {
                    startLeft += contentInfo.contentLeftMargin;
                }

                // Each child is centred vertically: row top plus half the slack plus its top
                // margin. Example: row 100, child margins 5 and 5 with content 70 gives a slack of
                // 20, so top = startTop + 10 + 5.
                contentInfo.layout(startLeft, startTop + (contentHeight - (
                        contentInfo.contentTopMargin + contentInfo.contentHeight + contentInfo.contentBottomMargin
                )) / 2 + contentInfo.contentTopMargin);

                startLeft += contentInfo.contentWidth + contentInfo.contentRightMargin;
            }
        }

        //endregion
    }

    //endregion
}
