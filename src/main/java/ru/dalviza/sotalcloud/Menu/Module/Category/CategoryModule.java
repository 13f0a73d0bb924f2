/*
 * Builds the screen for one named category: prepare() runs the base module preparation, searches
 * for the category by name, and takes the first match. From that match it stores the title, builds
 * one panel description per genre (plus an optional banner), and turns them into panels through
 * PanelFabric. It then prepares those panels one after another. The title needs both the top-bar
 * service and the loaded title value, and the two can arrive in either order, so each setter calls
 * the private updateTitle, which only writes once both are present.
 */
package ru.dalviza.sotalcloud.Menu.Module.Category;

import android.content.Context;

import androidx.annotation.NonNull;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.AppDecisionConfig;
import ru.dalviza.sotalcloud.Menu.Assets.Category;
import ru.dalviza.sotalcloud.Menu.Assets.Genre;
import ru.dalviza.sotalcloud.Menu.Fabric.PanelFabric;
import ru.dalviza.sotalcloud.Menu.Module.ComplexModule;
import ru.dalviza.sotalcloud.Menu.TopBar.TopBarTitle;
import ru.dalviza.sotalcloud.Net.CategoryRequest;
import ru.dalviza.sotalcloud.Utility.AppLog;
import ru.dalviza.sotalcloud.Utility.Data.DataManager;

public class CategoryModule extends ComplexModule {

	private final @NonNull String categoryName;
	private @NonNull String type;

	private TopBarTitle titleService;
	private String titleValue;

	public CategoryModule(Context context, @NonNull String categoryName, @NonNull String type) {
		super(context);
		this.categoryName = categoryName;
		this.type = type;
	}

	@Override
	public void updateTitle(TopBarTitle titleService) {
		this.titleService = titleService;
		updateTitle();
	}

	private void updateTitle() {
		if (titleService != null) {
			// Read into a local once so the null check and the setTitle call see the same value.
			String titleValue = this.titleValue;
			if (titleValue != null) {
				titleService.setTitle(titleValue);
			}
		}
	}

	@Override
	public @NonNull Completable prepare() {
		return super.prepare().andThen(CategoryRequest.search(categoryName).getUIRequest()).flatMapCompletable(categoryList -> {
			// Throwing inside flatMapCompletable turns the whole prepare() Completable into an
			// error, so an empty search result fails the module instead of showing an empty
			// screen.
			if (categoryList.size() == 0) {
				throw new Exception("Category \"" + categoryName + "\" not found");
			}

			Category category = categoryList.get(0);

			titleValue = category.title;
			updateTitle();

			generatePanels(category);

			return preparePanels(0);
		});
	}

	/**
	 * Chains every panel from index to the end with andThen, so they prepare strictly in list
	 * order. For 3 panels and index 0 this gives complete().andThen(p0).andThen(p1).andThen(p2). A
	 * null list or an index past the end yields an already completed Completable.
	 */
	private @NonNull Completable preparePanels(int index) {
		if (panelList != null && panelList.size() > index) {
			Completable completable = Completable.complete();
			while (index < panelList.size()) {
				final int nextIndex = index + 1;
				// Each panel's error is logged and replaced by completion, so one failing panel
				// neither stops the later ones nor fails prepare().
				completable = completable.andThen(panelList.get(index).prepare().onErrorResumeNext(new Function<Throwable, CompletableSource>() {
					@Override
					public CompletableSource apply(@NonNull Throwable e) throws Exception {
						AppLog.error(e);
						return Completable.complete();
					}
				}));
				index++;
			}
			return completable;
		} else {
			return Completable.complete();
		}
	}

	private void generatePanels(Category category) throws Exception {
		List<DataManager.XMLTag> tagList = new ArrayList<>();

		if (AppDecisionConfig.showBannersOnCategoryScreen) {
			// The list is still empty here, so get(0) on the next line is always this banner tag.
			tagList.add(DataManager.createTag("Banner"));
			tagList.get(0).parameterList.put("bannerType", "Category:" + category.extid);
		}

		for (Genre genre: category.genreList) {
			DataManager.XMLTag tag = DataManager.createTag("Video");
			tag.parameterList.put("title", genre.title);
			// Numeric ids are concatenated with an empty string because the tag parameters are
			// strings.
			tag.parameterList.put("category_id", "" + category.id);
			tag.parameterList.put("genre_id", "" + genre.id);
			tag.parameterList.put("type", type);
			tag.parameterList.put("limit", "25");
			tag.parameterList.put("request", "category_asset_request");
			tag.parameterList.put("favoriteFirst", "true");
			tag.parameterList.put("featuresFirst", "true");
			tag.parameterList.put("actionTitle", "category_module_right_button");
			tag.parameterList.put("actionSegue", "GenreModule:" + category.extid + ":" + genre.extid);

			tagList.add(tag);
		}

		// A failure while building panels is only logged, so prepare() still goes on to
		// preparePanels with whatever panelList then holds.
		try {
			setPanels(new PanelFabric(context).create(tagList, null));
		} catch (Throwable e) {
			AppLog.error(e);
		}
	}
}
