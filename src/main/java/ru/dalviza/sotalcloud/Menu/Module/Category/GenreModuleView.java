/*
 * Holds the genre screen layout: a banner slot, a container for genre buttons inside a scroll
 * view, and an asset container. setBanner swaps the banner view. scrollToView scrolls the genre
 * scroll view vertically just far enough to bring a given view fully into its visible area.
 */
package ru.dalviza.sotalcloud.Menu.Module.Category;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.View.CustomHorizontalScrollView;
import ru.dalviza.sotalcloud.Utility.View.ViewContainer;

public class GenreModuleView extends BaseLayoutView {

	@NonNull public final ViewGroup bannerContainer;
	@NonNull public final ViewGroup genreButtonContainer;
	@NonNull public final ViewContainer assetContainer;

	public GenreModuleView(@NonNull Context context) {
		super(context, R.layout.module_genre);

		bannerContainer = findViewById(R.id.banner_container);
		genreButtonContainer = findViewById(R.id.genre_button_container);
		assetContainer = findViewById(R.id.asset_container);
	}

	public @NonNull CustomHorizontalScrollView getGenreScrollView() {
		// Looked up by id on each call rather than stored in a field.
		return findViewById(R.id.genre_scroll);
	}

	public void setBanner(@Nullable View view) {
		// Clearing first means a null argument simply removes the current banner.
		bannerContainer.removeAllViews();
		if (view != null) {
			bannerContainer.addView(view);
		}
	}

	/**
	 * Compares on-screen vertical positions. If the view's top is above the scroll view's top, it
	 * scrolls up by the gap. If the view's bottom is below the scroll view's bottom, it scrolls
	 * down by the overhang. For example, a view top of 100 against a scroll top of 150 scrolls by
	 * -50. A view at 500 with height 100 against a scroll at 150 with height 400 scrolls by
	 * 500+100-150-400 = 50. A view already fully visible causes no scroll.
	 */
	public void scrollToView(@NonNull View view) {
		int[] viewLocation = { 0, 0 };
		view.getLocationOnScreen(viewLocation);
		int[] scrollLocation = { 0, 0 };
		getGenreScrollView().getLocationOnScreen(scrollLocation);

		if (viewLocation[1] < scrollLocation[1]) {
			int offset = scrollLocation[1] - viewLocation[1];
			getGenreScrollView().scrollBy(0, -offset);
		} else if (viewLocation[1] + view.getHeight() > scrollLocation[1] + getGenreScrollView().getHeight()) {
			int offset = viewLocation[1] + view.getHeight() - scrollLocation[1] - getGenreScrollView().getHeight();
			getGenreScrollView().scrollBy(0, offset);
		}
	}
}
