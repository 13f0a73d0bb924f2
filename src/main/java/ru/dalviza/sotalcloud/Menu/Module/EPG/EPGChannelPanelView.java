/*
 * Left-hand channel column of the EPG: a container of channel views that callers clear and refill.
 * Callers can also get a snapshot list of the current child views. On a style update it fills the
 * column with the background color and paints a divider that fades from that color to transparent.
 */
package ru.dalviza.sotalcloud.Menu.Module.EPG;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.AppDecisionConfig;
import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView;
import ru.dalviza.sotalcloud.R;

public class EPGChannelPanelView extends BaseLayoutView {

	@NonNull private final ViewGroup container;

	public EPGChannelPanelView(Context context) {
		super(context, R.layout.epg_channel_panel);

		container = findViewById(R.id.channel_container);
	}

	public void removeAllChannelViews() {
		container.removeAllViews();
	}

	public void addChannelView(@NonNull View view) {
		container.addView(view);
	}

	public @NonNull List<View> itemViewList() {
		// Returns a new list of the children present at call time; views added or removed later
		// are not reflected in it.
		List<View> viewList = new ArrayList<>(container.getChildCount());
		for (int i = 0; i < container.getChildCount(); i++) {
			viewList.add(container.getChildAt(i));
		}
		return viewList;
	}

	@Override
	protected void updateStyle() {
		super.updateStyle();

		GradientDrawable gd = new GradientDrawable();
		// Left-to-right gradient from the background color to fully transparent. The color comes
		// from app resources when the config flag forces resource colors, and from the style
		// otherwise. The container below uses the same choice.
		gd.setColors(new int[]{ AppDecisionConfig.forceAndroidResBackgroundColors ? getResources().getColor(R.color.mainBackgroundColor): style.getGeneral().backgroundColor(), 0x00000000});
		gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
		findViewById(R.id.channel_divider).setBackground(gd);

		container.setBackgroundColor(AppDecisionConfig.forceAndroidResBackgroundColors ? getResources().getColor(R.color.mainBackgroundColor): style.getGeneral().backgroundColor());
	}
}
