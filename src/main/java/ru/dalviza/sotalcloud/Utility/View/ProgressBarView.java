/*
 * A horizontal time progress bar: a LinearLayout holds a colored progress view and a background
 * view, and their weights are set in proportion to the elapsed and remaining time of an interval.
 * A label on top, vertically centered, shows the elapsed time in hours and minutes.
 */
package ru.dalviza.sotalcloud.Utility.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Utility.Data.Date.DateService;

/**
 * setBackgroundColor is overridden so that it colors only the unfilled part, not the frame itself.
 */
public class ProgressBarView extends FrameLayout {

    @NonNull
    private final LinearLayout barContainer;

    @NonNull
    private final View progressBar;

    @NonNull
    private final View background;

    @NonNull
    public final TextView label;

    public ProgressBarView(Context context)
    {
        super(context);
        barContainer = new LinearLayout(context);
        label = new TextView(context);
        progressBar = new View(context);
        background = new View(context);
        initContent();
    }

    public ProgressBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        barContainer = new LinearLayout(context);
        label = new TextView(context);
        progressBar = new View(context);
        background = new View(context);
        initContent();
    }

    public ProgressBarView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        barContainer = new LinearLayout(context);
        label = new TextView(context);
        progressBar = new View(context);
        background = new View(context);
        initContent();
    }

    /**
     * The label is added after the bar container, so it is drawn on top of it.
     */
    private void initContent()
    {
        setFilterTouchesWhenObscured(true);

        addView(barContainer);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        barContainer.setLayoutParams(layoutParams);
        barContainer.setOrientation(LinearLayout.HORIZONTAL);

        addView(label);
        FrameLayout.LayoutParams labelLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        label.setLayoutParams(labelLayoutParams);


        barContainer.addView(progressBar);
        // Zero width plus a weight splits the row purely by weight. The progress view starts with
        // weight 0 and GONE, so the background fills everything.
        LinearLayout.LayoutParams progressBarLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        progressBar.setLayoutParams(progressBarLayoutParams);
        progressBar.setVisibility(GONE);
        barContainer.addView(background);
        LinearLayout.LayoutParams backLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        background.setLayoutParams(backLayoutParams);
    }

    public void setProgressColor(int color)
    {
        progressBar.setBackgroundColor(color);
    }

    @Override
    public void setBackgroundColor(int color)
    {
        background.setBackgroundColor(color);
    }

    public void setTimeRange(DateService.Interval timeRange)
    {
        // Times are in milliseconds (DateService). With duration 2 hr and now 1 hr 5 min after
        // the start, the label reads "1 hr 5 min".
        long currentTime = DateService.currentTime();
        // Outside the interval only the progress view is hidden. The background weight and the
        // label keep their previous values.
        if (!timeRange.contains(currentTime))
        {
            progressBar.setVisibility(GONE);
            return;
        }
        progressBar.setVisibility(VISIBLE);

        // Example: for a 2 hr interval 65 min in, the weights become 3,900,000 and 3,300,000, so
        // the filled part takes 65/120, about 54%, of the width.
        long filled = currentTime - timeRange.start;
        long empty = timeRange.duration - filled;

        ((LinearLayout.LayoutParams)progressBar.getLayoutParams()).weight = filled;
        ((LinearLayout.LayoutParams)background.getLayoutParams()).weight = empty;
        barContainer.requestLayout();

        updateLabel(filled);
    }

    /**
     * Under one minute gives an empty label. Whole hours omit minutes: one hour gives "1 hr ".
     */
    private void updateLabel(long filled)
    {
        // Seconds are truncated. Example: 90 min gives hours 1 and minutes 30, so "1 hr 30 min".
        // 45 min gives "45 min".
        int hours = (int)(filled/DateService.Hour);
        int minutes = (int)((filled % DateService.Hour) / DateService.Minute);

        String labelText = "";
        if (hours > 0)
        {
            labelText = hours + " hr ";
        }
        if (minutes > 0)
        {
            labelText = labelText + minutes + " min";
        }
        this.label.setText(labelText);
    }
}
