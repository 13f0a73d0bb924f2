/*
 * Builds a vertically scrolling list whose row 0 is a banner and whose later rows each hold one
 * titled container with a CatchUpPanel for a channel's schedule. The MassiveContentPanel base asks
 * for rows through showRow, freeRow and getRowHeight, and row n maps to catchUpPanelList index
 * n-1. Channels arrive in batches through addChannels, which appends rows and reloads content.
 * update then sets the shared row height from the first channel container. Up and Down move
 * selection between panels, and the scroll view follows the deepest selected element.
 */
package ru.dalviza.sotalcloud.Menu.CatchUp;

import android.content.Context;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Completable;
import io.reactivex.functions.Action;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.Channel;
import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Menu.Fabric.PanelFabric;
import ru.dalviza.sotalcloud.Menu.MassiveContentPanel;
import ru.dalviza.sotalcloud.Menu.Module.ComplexModuleView;
import ru.dalviza.sotalcloud.Menu.Panel.Block.PanelContainer;
import ru.dalviza.sotalcloud.Menu.Panel.Panel;
import ru.dalviza.sotalcloud.Utility.AppLog;
import ru.dalviza.sotalcloud.Utility.Data.DataManager;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;
import ru.dalviza.sotalcloud.Utility.Style.ViewService;

public class CatchUpContainer extends MassiveContentPanel<ComplexModuleView, Panel> {

    /**
     * Panels in row order, so index i is row i+1; channels without schedules get no entry, so
     * indices do not match the incoming channel list.
     */
    @NonNull private final List<CatchUpPanel> catchUpPanelList = new ArrayList<>();
    private Panel bannerPanel;
    /**
     * First channel container ever created, used as the height sample for every channel row in
     * update.
     */
    private Panel containerPanel;

    public CatchUpContainer(@NonNull final Context context) {
        super(context, new ComplexModuleView(context));
        // The banner is added before any channel container so it stays at the top as row 0.
        addBannerPanel();
        setContainer(view.scrollView());
    }

    public void addChannels(@NonNull final List<Channel> channelList) {
        createChannelPanels(channelList);
        reloadContent();
    }

    public void update() {
        if (containerPanel != null) {
            // Does nothing until a channel with schedules has been added; all channel rows then
            // take the first container's measured height.
            setRowHeight(ViewService.getViewSize(containerPanel.view).height);
        }
    }

    private void createChannelPanels(@NonNull final List<Channel> channelList) {
        for (final Channel channel : channelList) {
            // A null or empty schedule means no row, no panel and no entry in catchUpPanelList.
            if (channel.scheduleList == null || channel.scheduleList.size() == 0) {
                continue;
            }


            final CatchUpPanel panel = new CatchUpPanel(context, channel.scheduleList);
            catchUpPanelList.add(panel);

            final List<Panel> panelList = new ArrayList<>();
            panelList.add(panel);

            final PanelContainer container = new PanelContainer(context);
            container.setTitle(channel.title);
            container.setShowTitleUnderlines(false);
            container.setPanelList(panelList);
            container.setButtonTitle(null);
            // Only the first container is kept; later batches leave containerPanel unchanged.
            if (containerPanel == null) {
                containerPanel = container;
            }
            addChild(container);
            view.panelContainer().addView(container.view);
        }
    }

    private void addBannerPanel() {
        final List<DataManager.XMLTag> tagList = new ArrayList<>();
        tagList.add(DataManager.createTag("CatchupBanner"));
        // The single banner tag yields a list, and only its first panel is used.
        bannerPanel = new PanelFabric(context).create(tagList, null).get(0);
        addChild(bannerPanel);
        view.panelContainer().addView(bannerPanel.view);
        // CatchUpModule's prepare doesn't prepare this container's children, so the banner loads its ads here.
        bannerPanel.prepare().subscribe(AppLog.errorSubscriber());
    }

    @NonNull
    @Override
    protected Panel generateView() {
        return null;
    }

    @NonNull
    @Override
    protected Completable showRow(final int row) {
        // Row 0 is the banner, which is always present, so only channel rows are shown here; with
        // 3 panels, row 3 shows index 2 and row 4 just completes.
        if (row == 0 || row > catchUpPanelList.size()) {
            return Completable.complete();
        }

        final CatchUpPanel panel = catchUpPanelList.get(row - 1);
        // The panel is filled only when the returned Completable is subscribed.
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                panel.show();
            }
        });
    }

    @Override
    protected void freeRow(final int row) {
        // Same bounds as showRow, so the banner row is never hidden.
        if (row > 0 && row <= catchUpPanelList.size()) {
            final CatchUpPanel panel = catchUpPanelList.get(row - 1);
            panel.hide();
        }
    }

    @Override
    protected int getRowHeight(final int row) {
        // The banner's height is measured from its own view; channel rows use the base height set
        // in update.
        if (row == 0) {
            return ViewService.getViewSize(bannerPanel.view).height;
        }
        return super.getRowHeight(row);
    }

    @Nullable
    @Override
    protected List<? extends VisualElement> selectionList() {
        // Only channel panels take part in selection; the banner is never selected.
        return catchUpPanelList;
    }

    @Override
    public boolean handleRemoteKey(final RemoteDeviceService.Key key, final int originKeyCode, final KeyEvent event) {
        // Children get the key first, so a panel's Left or Right is handled before Up or Down is
        // tried here.
        boolean result = super.handleRemoteKey(key, originKeyCode, event);
        if (!result) {
            switch (key) {
                case Down:
                    result = selectNext();
                    break;
                case Up:
                    result = selectPrevious();
                    break;
                default:
                    result = false;
            }
        }

        // Scrolling runs after every key, even one nobody handled, keeping the current selection
        // in view.
        final VisualElement element = getLeafSelection();
        if (element != null) {
            view.scrollToView(element.view);
        }
        return result;
    }
}
