/*
 * Asynchronous loader that turns a request source into panel items. build fetches raw objects
 * through the subclass's loadObjects on the IO scheduler. It converts each object with the item
 * builder set earlier, skips objects the builder returns null for, and delivers the list on the
 * Android main thread. buildSource delivers the raw objects without converting them. With no
 * source, both methods emit an empty list at once.
 */
package ru.dalviza.sotalcloud.Menu.Panel.ItemPanel;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItem;
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItemBuilder;
import ru.dalviza.sotalcloud.Net.RequestBuilder;
import ru.dalviza.sotalcloud.Net.RequestSource;

public abstract class PanelRequestBuilder extends RequestBuilder<List<PanelItem>> {
    //region Private
    protected RequestSource source;
    private PanelItemBuilder itemBuilder;
    //endregion

    //region Item builder
    public void setItemBuilder(PanelItemBuilder builder) {
        itemBuilder = builder;
    }
    //endregion

    //region Map
    protected <Type> Function<List<Type>, List<Object>> getMapFunction() {
        return new Function<List<Type>, List<Object>>() {
            @Override
            public List<Object> apply(@NonNull List<Type> objects) throws Exception {
                List<Object> result = new ArrayList<>();
                for (Type object : objects) {
                    result.add(object);
                }
                return result;
            }
        };
    }
    //endregion

    //region Build
    @Override
    public Single<List<PanelItem>> build() {
        // A missing source returns immediately, without switching schedulers or needing an item
        // builder.
        if (source == null) {
            return Single.just(new ArrayList<PanelItem>());
        }
        // Starting from Single.just lets observeOn move the following loadObjects call onto the IO
        // scheduler.
        return Single.just(source)
                .observeOn(Schedulers.io())
                .flatMap(new Function<RequestSource, SingleSource<List<Object>>>() {
                    @Override
                    public SingleSource<List<Object>> apply(@NonNull RequestSource source) throws Exception {
                        return loadObjects(source);
                    }
                })
                .map(new Function<List<Object>, List<PanelItem>>() {
                    @Override
                    public List<PanelItem> apply(@NonNull List<Object> objects) throws Exception {
                        // The builder is checked only after the objects arrive, so a missing
                        // builder becomes an error signal of the Single after loading has already
                        // run.
                        if (itemBuilder == null) {
                            throw new Exception("No panel item builder");
                        }
                        List<PanelItem> result = new ArrayList<>();
                        for (Object object : objects) {
                            final PanelItem item = itemBuilder.create(object);
                            if (item != null) {
                                result.add(item);
                            }
                        }
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Single<List<Object>> buildSource() {
        if (source == null) {
            return Single.just(new ArrayList<Object>());
        }
        return Single.just(source)
                .observeOn(Schedulers.io())
                .flatMap(new Function<RequestSource, SingleSource<List<Object>>>() {
                    @Override
                    public SingleSource<List<Object>> apply(@NonNull RequestSource source) throws Exception {
                        return loadObjects(source);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    protected abstract SingleSource<List<Object>> loadObjects(@NonNull RequestSource source) throws Exception;
    //endregion
}
