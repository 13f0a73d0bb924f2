/*
 * Builds a vertical block of panels for one named category. prepare requests the category and
 * turns each of its genres into a tag description: a titled container holding a data source.
 * PanelFabric builds panels from those tags, and the block then adds them as children and as views
 * and prepares them in turn. The constructor supplies the source tag type and the optional sort
 * order, and both are copied into every generated source.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Block;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.Category;
import ru.dalviza.sotalcloud.Menu.Assets.Genre;
import ru.dalviza.sotalcloud.Menu.Fabric.PanelFabric;
import ru.dalviza.sotalcloud.Menu.Panel.Panel;
import ru.dalviza.sotalcloud.Net.CategoryRequest;
import ru.dalviza.sotalcloud.Utility.Data.DataManager;

public class CategoryBlock extends Panel {
    @NonNull
    private final String categoryName;
    @NonNull
    private final String sourceType;
    private final String sort;
    @NonNull
    private final ViewGroup container;

    public CategoryBlock(Context context, @NonNull String categoryName, @NonNull String sourceType, String sort) {
        this(context, new LinearLayout(context), categoryName, sourceType, sort);
    }

    /**
     * The same LinearLayout is both the panel's view and the container that the child panel views
     * are added to.
     */
    private CategoryBlock(Context context, @NonNull LinearLayout container, @NonNull String categoryName, @NonNull String sourceType, String sort) {
        super(context, container);

        container.setOrientation(LinearLayout.VERTICAL);

        this.container = container;

        this.categoryName = categoryName;
        this.sourceType = sourceType;
        this.sort = sort;
    }

    @Override
    @NonNull
    public Completable prepare() {
        return CategoryRequest.search(categoryName)
                .getUIRequest()
                .map(CategoryRequest.searchSingleValue("No category \"" + categoryName + "\""))
                .map(generatePanels())
                .flatMapCompletable(new Function<List<Panel<?>>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull List<Panel<?>> panelList) throws Exception {
                        addChildren(panelList);

                        // Panels are prepared one after another in list order through andThen. If
                        // one fails, the later ones are not prepared and the error reaches the
                        // caller. An empty genre list completes at once.
                        Completable completable = Completable.complete();
                        for (Panel<?> panel : panelList) {
                            container.addView(panel.view);
                            completable = completable.andThen(panel.prepare());
                        }
                        return completable;
                    }
                });
    }

    private Function<Category, List<Panel<?>>> generatePanels() {
        return new Function<Category, List<Panel<?>>>() {
            @Override
            public List<Panel<?>> apply(@NonNull Category category) throws Exception {
                List<DataManager.XMLTag> containerInfo = createPanelsInfo(category);
                return new PanelFabric(context).create(containerInfo, null);
            }
        };
    }

    private List<DataManager.XMLTag> createPanelsInfo(Category category) {
        // Each genre, for example one with title T and extid E, yields a Container tag titled T.
        // Its single child is a sourceType tag with request asset_request, this category, genre E,
        // and the sort when sort is not null.
        List<DataManager.XMLTag> result = new ArrayList<>(category.genreList.size());
        for (Genre genre: category.genreList) {
            DataManager.XMLTag container = DataManager.createTag("Container");
            container.parameterList.put("title", genre.title);

            DataManager.XMLTag source = DataManager.createTag(sourceType);
            source.parameterList.put("request", "asset_request");
            source.parameterList.put("category", categoryName);
            source.parameterList.put("genre", genre.extid);
            if (sort != null) {
                source.parameterList.put("sort", sort);
            }
            container.children.add(source);

            result.add(container);
        }
        return result;
    }
}
