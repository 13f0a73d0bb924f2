/*
 * Drives the catch-up screen by loading all channel assets, then fetching their schedules in
 * batches and feeding them into a CatchUpContainer. prepare fetches the channels, creates the
 * ChannelShowLoader and loads the first batch before attaching the container. Each later onResume
 * loads the remaining batches one after another until the pending list is empty, then drops the
 * loader. prepare and onResume share the loader field, and resumeShowLoading does nothing unless
 * prepare has already set it.
 */
package ru.dalviza.sotalcloud.Menu.CatchUp;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.Channel;
import ru.dalviza.sotalcloud.Menu.Module.Module;
import ru.dalviza.sotalcloud.Menu.TopBar.TopBarTitle;
import ru.dalviza.sotalcloud.Net.AssetRequest;
import ru.dalviza.sotalcloud.Net.ChannelRequest;
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService;
import ru.dalviza.sotalcloud.Utility.Data.LocaleService;

public class CatchUpModule extends Module<FrameLayout> {

    /**
     * Field initializers run after the superclass constructor, so context is already available
     * here.
     */
    private final CatchUpContainer container = new CatchUpContainer(context);
    private ChannelShowLoader loader;

    public CatchUpModule(@NonNull final Context context) {
        super(context, new FrameLayout(context));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Remaining batches start loading before selection moves to the container.
        resumeShowLoading();
        changeTVSelection(container);
    }

    private void resumeShowLoading() {
        // The loader is null before prepare; once every channel is taken, it is cleared so later
        // resumes do nothing.
        if (loader == null || loader.isLoadComplete()) {
            loader = null;
            return;
        }

        loader.loadStack().subscribe(new Consumer<List<Channel>>() {
            @Override
            public void accept(@NonNull final List<Channel> channelList) throws Exception {
                container.addChannels(channelList);
                // The next batch is requested only after this one is added; with 45 channels,
                // prepare takes 20 and resume takes 20, then 5, then clears the loader.
                resumeShowLoading();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull final Throwable e) throws Exception {
                delegate.showError(e);
                // A failed batch is already off the pending list, so it is skipped and loading
                // goes on with the next one.
                resumeShowLoading();
            }
        });
    }

    @Override
    public void updateTitle(final TopBarTitle title) {
        title.setTitle(LocaleService.Companion.getText(context, "menu_catchup"));
    }

    @NonNull
    @Override
    public Completable prepare() {
        return AssetRequest.load().limit(null).type("channel").getUIRequest()
                .map(AssetRequest.filterFunction(Channel.class))
                .flatMapCompletable(new Function<List<Channel>, CompletableSource>() {
            @Override
            public CompletableSource apply(@NonNull final List<Channel> stackList) throws Exception {
                // Each prepare call replaces the loader with a fresh one over the newly fetched
                // channels.
                loader = new ChannelShowLoader(stackList);
                return loader.loadStack().flatMapCompletable(new Function<List<Channel>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull final List<Channel> channelList) throws Exception {
                        // The container is attached only once the first batch of schedules has
                        // arrived.
                        addChild(container);
                        view.addView(container.view);
                        container.addChannels(channelList);
                        // Runs after the first channels are added, so a channel container exists
                        // to measure.
                        container.update();
                        return Completable.complete();
                    }
                });
            }
        });
    }

    // Loads channel schedules in chunks, taking channels off the pending list
    private class ChannelShowLoader {

        @NonNull private final List<Channel> channelList;
        private final int showLimit = 20;
        private final int loadStackSize = 20;

        ChannelShowLoader(@NonNull final List<Channel> channelList) {
            this.channelList = channelList;
        }

        @NonNull
        Single<List<Channel>> loadStack() {
            // With 20 or fewer left, everything is taken and the pending list is emptied in one
            // step.
            if (channelList.size() <= loadStackSize) {
                final List<Channel> result = new ArrayList<>(channelList);
                channelList.clear();
                return loadStack(result);
            }

            // Otherwise the first 20 channels are removed from the front, keeping their order, and
            // the list passed to the constructor shrinks.
            final List<Channel> result = new ArrayList<>(loadStackSize);
            for (int i = 0; i < loadStackSize; i++) {
                result.add(channelList.remove(0));
            }
            return loadStack(result);
        }

        public boolean isLoadComplete() {
            return channelList.isEmpty();
        }

        @NonNull
        private Single<List<Channel>> loadStack(@NonNull final List<Channel> result) {
            // Asks for earlier programs over 15 DateService.Hour units, only catch-up ones, with
            // at most showLimit shows per request.
            return ChannelRequest.update(result).loadPreviousPrograms(DateService.Hour * 15L).catchUpRequired(true).showLimit(showLimit).getUIRequest();
        }
    }
}
