/*
 * Loads the channel list and then builds a single manual-scroll panel of channels, passes remote
 * keys to it, and reports the chosen channel to an optional delegate. prepare() chains the UI
 * channel request into updateChannelList, which runs updateChannelContainer and then
 * createManualScrollPanel. The scroll panel is only created there, so handleRemoteKey and
 * recheckFirstSelectionItem expect prepare to have completed. selectChannel is the shared state:
 * setActiveChannel writes it, and updateSelection and updateDelegateInfo read it. Enabling TV
 * selection also restores a selected row in the scroll panel when none is shown with a border.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info.Channel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.AppDecisionConfig;
import ru.dalviza.sotalcloud.Menu.Assets.BaseVideoAsset;
import ru.dalviza.sotalcloud.Menu.Assets.Channel;
import ru.dalviza.sotalcloud.Menu.Panel.Block.PanelContainer;
import ru.dalviza.sotalcloud.Menu.Panel.Item.ChannelCover;
import ru.dalviza.sotalcloud.Menu.Panel.ItemPanel.ManualScrollPanelAdaptive;
import ru.dalviza.sotalcloud.Menu.Panel.Panel;
import ru.dalviza.sotalcloud.Net.ChannelRequest;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;

public class ChannelBrowserBasedOnAdapterScroll extends PanelContainer {

    public interface Delegate {

        void changeActiveChannel(@NonNull Channel channel);
        void changePreviousChannel(@Nullable Channel returnChannel);
        void changeNextChannel(@Nullable Channel returnChannel);
    }

    private final ArrayList<ChannelCover> coverList = new ArrayList<>();

    @Nullable
    public Delegate delegate;
    /**
     * Set only by setActiveChannel; while it is null, updateSelection returns at once.
     */
    private Channel selectChannel;

    ManualScrollPanelAdaptive channelsScrollPanel;
    /**
     * Mirrors whether TV selection is on; it is written after the super call and selection updates
     * have run.
     */
    boolean isSelected = false;

    public ChannelBrowserBasedOnAdapterScroll(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    public Completable prepare() {
        // No show limit is applied. The Completable finishes only after updateChannelList has
        // built the scroll panel.
        return ChannelRequest.load()
                .showLimit(null)
                .getUIRequest()
                .flatMapCompletable(updateChannelList());
    }

        public void createManualScrollPanel() {
            // The Single is only built here; the panel's data provider below calls blockingGet,
            // which blocks the calling thread until it emits, and copies the result into a new
            // ArrayList<Object>.
            Single<List<BaseVideoAsset>> channels = ChannelRequest.load()
                    .favoriteFirst(true)
                    .useV2(AppDecisionConfig.useApiV2InScheduleRequest)
                    .buildDataItems("Channel");
            channelsScrollPanel = new ManualScrollPanelAdaptive(context, "Channel", app -> new ArrayList<Object>(channels.blockingGet()), null);


            List<Panel> panelList = new ArrayList<>();
            panelList.add(channelsScrollPanel);

            setTitle(null);
            setButtonTitle(null);
            setPanelList(panelList);
        }

    /**
     * Both steps run synchronously inside apply, and Completable.complete() is returned
     * afterwards, so prepare completes right after the panel exists.
     */
    private Function<List<Channel>, CompletableSource> updateChannelList() {
        return new Function<List<Channel>, CompletableSource>() {
            @Override
            public CompletableSource apply(@NonNull List<Channel> channelList) throws Exception {
                updateChannelContainer(channelList);
                createManualScrollPanel();
                return Completable.complete();
            }
        };
    }

    @Override
    public void enableTVSelection() {
        // The super call comes first, then the highlight and the scroll-panel recheck, and the
        // flag is set last.
        super.enableTVSelection();
        updateSelection(true);
        recheckFirstSelectionItem();

        isSelected = true;
    }

    @Override
    public void disableTVSelection() {
        super.disableTVSelection();
        updateSelection(false);

        isSelected = false;
    }

    @Override
    public void updateChildrenState() {

        // Every cover is marked active whatever the current selection.
        for (ChannelCover cover : coverList) {
            cover.view.setActive(true);
        }
    }

    int showPlayingChannelInList(BaseVideoAsset baseVideoAsset) {

        int index = -1;
        if (channelsScrollPanel!=null && channelsScrollPanel.getDataList() == null){
        }
        return index;
    }

    /**
     * Acts only when getIndexOfBorderVisible reports -1. It scrolls to the row before the target
     * (index 5 scrolls to 4, while 0 or a negative index passes unchanged), then selects the
     * target 100 ms later on the main looper, after the fast scroll has been requested.
     */
    void recheckFirstSelectionItem() {
        if (channelsScrollPanel != null && channelsScrollPanel.getIndexOfBorderVisible() == -1) {
            int index = showPlayingChannelInList(selectChannel);
            channelsScrollPanel.enableTVSelection();
            channelsScrollPanel.view.scrollToPositionFast((index > 0) ? index - 1 : index);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    channelsScrollPanel.setSelectedItemNum(index);
                    channelsScrollPanel.updateSelectionInView(index);
                }
            },100);

        }


    }

    @Override
    public boolean handleRemoteKey(RemoteDeviceService.Key key, int action, KeyEvent event) {
        // Center is always consumed, even when the focus isn't a ChannelCover. Other keys go to
        // the panel, so channelsScrollPanel must already exist.
        switch (key) {
            case Center:
                if (channelsScrollPanel.getTvSelection() instanceof ChannelCover) {
                    // Reports the stored selectChannel, not the cover that has focus.
                    updateDelegateInfo();
                }
                return true;

            default:
                return channelsScrollPanel.handleRemoteKey(key, action, event);
        }
    }


    private Channel findChannel(Channel baseVideoAsset, int direction) {
        for (ChannelCover cover : coverList) {
        }

        return baseVideoAsset;
    }

    /// Internal methods

    private void updateChannelContainer(List<Channel> channelList) {

        updateSelection();
    }

    /**
     * updateSelection(false) runs while selectChannel still holds the previous channel, then the
     * new channel is stored and highlighted, and the delegate is told last.
     */
    public void setActiveChannel(@NonNull Channel channel) {
        updateSelection();
        selectChannel = channel;
        updateSelection(true);
        updateDelegateInfo();
    }

    private void updateSelection() {
        updateSelection(false);
    }

    private void updateSelection(boolean isSelected) {
        if (selectChannel == null) {
            return;
        }

        // Covers not ready yet: retry later
        if (coverList == null || coverList.size() == 0) {
            // new Handler() binds to the calling thread's Looper, so this path must run on a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSelection();
                }
            },300);
            return;
        }

        for (ChannelCover cover : coverList) {
        }
    }

    /**
     * Does nothing when no delegate is attached; otherwise it passes selectChannel to
     * changeActiveChannel.
     */
    private void updateDelegateInfo() {
        if (delegate == null) {
            return;
        }

        delegate.changeActiveChannel(selectChannel);
        showPlayingChannelInList(selectChannel);
    }

    }
