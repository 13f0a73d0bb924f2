/*
 * Lays out the EPG screen: a filter bar, a time line, a scrolling column of channels and a
 * scrolling grid of schedule panels. A PseudoScrollView is registered with both vertical scrollers
 * and the horizontal scroller, so one content size and one scroll position drive them together. It
 * also receives a touch list made of the channel and schedule item views. The style step sizes the
 * bar and shifts both scroll containers below the time line. Callers then set the content size
 * from the row count and can scroll to the current time.
 */
package ru.dalviza.sotalcloud.Menu.Module.EPG;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService;
import ru.dalviza.sotalcloud.Utility.Device;
import ru.dalviza.sotalcloud.Utility.Style.ViewService;
import ru.dalviza.sotalcloud.Utility.View.ColorImageView;
import ru.dalviza.sotalcloud.Utility.View.CustomVerticalScrollView;
import ru.dalviza.sotalcloud.Utility.View.PseudoScrollView;

public class EPGModuleView extends BaseLayoutView {

	@NonNull private final ViewGroup filterBar;
	@NonNull public final CustomVerticalScrollView epgPanelContainer;
	@NonNull public final TimeLineView timeLine;
	@NonNull public final ScrollView channelPanelContainer;

	@NonNull private PseudoScrollView pseudoScrollView;
	@Nullable private List<View> channelItemViewList;
	private final List<View> scheduleItemViewList;

	public EPGModuleView(@NonNull Context context) {
		super(context, R.layout.module_epg);

		scheduleItemViewList = new ArrayList<>();

		filterBar = findViewById(R.id.filter_bar);
		epgPanelContainer = findViewById(R.id.panel_scroll);
		timeLine = findViewById(R.id.time_line);
		channelPanelContainer = findViewById(R.id.channel_scroll);

		pseudoScrollView = findViewById(R.id.pseudo_scroll);
		// Both vertical scrollers are registered so the channel column and the schedule grid
		// scroll in step.
		pseudoScrollView.verticalScrollList.add(epgPanelContainer);
		pseudoScrollView.verticalScrollList.add(channelPanelContainer);
		pseudoScrollView.horizontalScrollList.add((HorizontalScrollView) findViewById(R.id.hscroll));
	}

	public void addFilter(@NonNull View view) {
		filterBar.addView(view);
	}

	public void addPanel(@NonNull View view) {
		epgPanelContainer.addView(view);
	}

	public void addChannelPanel(@NonNull View view) {
		((ViewGroup) findViewById(R.id.channel_panel_container)).addView(view);
	}

	@Override
	protected void updateStyle() {
		super.updateStyle();

		ViewService.changeViewSize(filterBar, null, style.getEpg().barHeight());
		ViewService.changeViewMargins(filterBar, new Rect(0, 0, 0, style.getEpg().barBottomMargin()));
		((ColorImageView) findViewById(R.id.genre_filter_icon)).setColor(style.getGeneral().activeColor());
		((ColorImageView) findViewById(R.id.date_filter_icon)).setColor(style.getGeneral().activeColor());

		timeLine.setStyle(style.getEpg());
		int marginSize = style.getEpg().timelineBottomMargin() + timeLine.getLineHeight();
		// Both containers get the same top margin, equal to the time line height plus its bottom
		// margin, so their first rows start under the time line and stay aligned.
		ViewService.changeViewMargins(epgPanelContainer, new Rect(0, marginSize, 0, 0));
		ViewService.changeViewMargins(channelPanelContainer, new Rect(0, marginSize, 0, 0));
	}

	/**
	 * The width adds one screen width to the time line's width. The height is the rows plus the
	 * time line height and its margin. For example, 10 rows of 80 with a 16 margin and a 40 line
	 * give 856.
	 */
	public void updateContentSize(int rowCount) {
		int contentWidth = timeLine.info.getTimeWidth() + Device.getWidth();
		int contentHeight = rowCount * style.getEpg().rowHeight() + style.getEpg().timelineBottomMargin() + timeLine.getLineHeight();

		pseudoScrollView.setContentSize(contentWidth, contentHeight);
	}

	/**
	 * When the interval contains now, scrolls so that the current time sits at the middle of the
	 * screen. With a time width of 600 from the start, padding 20 and a screen 1080 wide, that
	 * gives 600+20-540 = 80. Otherwise it scrolls to 0.
	 */
	public void scrollToDefaultValue(@NonNull DateService.Interval dateInterval) {
		int scroll = 0;

		if (dateInterval.containsCurrentTime()) {
			long currentTime = DateService.currentTime();
			scroll += style.getEpg().timeWidth(currentTime - dateInterval.start) + timeLine.horizontalPadding() - Device.getWidth() / 2;
		}

		pseudoScrollView.setHorizontalScroll(scroll);
	}

	public void setChannelItemViewList(@Nullable List<View> viewList) {
		channelItemViewList = viewList;
		updateTouchViewList();
	}

	public void addScheduleItemView(@NonNull View view) {
		scheduleItemViewList.add(view);
		updateTouchViewList();
	}

	/**
	 * Rebuilt from scratch on each change: channel items first, then all schedule items added so
	 * far. The schedule list only grows.
	 */
	private void updateTouchViewList() {
		pseudoScrollView.touchViewList.clear();
		if (channelItemViewList != null) {
			pseudoScrollView.touchViewList.addAll(channelItemViewList);
		}
		pseudoScrollView.touchViewList.addAll(scheduleItemViewList);
	}

	int getVerticalScroll() {
		// Read from the channel column, which scrolls in step with the schedule grid.
		return channelPanelContainer.getScrollY();
	}

	void setVerticalScroll(int y) {
		// Negative positions are clamped to 0 before being passed to the shared pseudo scroller;
		// setHorizontalScroll does the same.
		if (y < 0) {
			pseudoScrollView.setScrollY(0);
		} else {
			pseudoScrollView.setScrollY(y);
		}
	}

	int getHorizontalScroll() {
		return findViewById(R.id.hscroll).getScrollX();
	}

	void setHorizontalScroll(int x) {
		if (x < 0) {
			pseudoScrollView.setScrollX(0);
		} else {
			pseudoScrollView.setScrollX(x);
		}
	}
}
