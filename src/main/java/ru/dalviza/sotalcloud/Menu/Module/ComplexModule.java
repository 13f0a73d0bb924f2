/*
 * A module that stacks a list of panels in a vertical scroll view, loads them in two stages and
 * moves the remote selection between them. prepare() checks connectivity and then prepares panels
 * one at a time until the loaded ones are taller than the device screen. onResume() then prepares
 * the remaining panels through loadRequest(). loadedPanelCount is the cursor shared by both stages
 * and is reset by setPanels(). Scrolling and key handling refresh the children's state and keep
 * the selected leaf in view.
 */
package ru.dalviza.sotalcloud.Menu.Module;

import android.content.Context;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.List;

import ru.dalviza.sotalcloud.Menu.Base.VisualElement;
import ru.dalviza.sotalcloud.Menu.Panel.Panel;
import ru.dalviza.sotalcloud.Menu.TopBar.TopBarTitle;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.AppLog;
import ru.dalviza.sotalcloud.Utility.Device;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;
import ru.dalviza.sotalcloud.Utility.View.AlertMessage;
import ru.dalviza.sotalcloud.Utility.View.CustomVerticalScrollView;

public class ComplexModule extends Module<ComplexModuleView> {
    // Panels
    @Nullable
    public List<Panel<?>> panelList;
    /**
     * Number of panels from the front of panelList already handled; the next panel to load is
     * panelList.get(loadedPanelCount).
     */
    private int loadedPanelCount = 0;

    @Nullable
    private Disposable loadDisposable;

    private String title;

    public ComplexModule(@NonNull Context context) {
        super(context, new ComplexModuleView(context));
        // Every scroll refreshes the children's state, because their on-screen positions have
        // changed.
        view.setScrollDelegate(new CustomVerticalScrollView.Delegate() {
            @Override
            public void didScroll(int scrollY) {
                updateChildrenState();
            }
        });
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Completion clears the field, so the next onResume subscribes again from the current
        // loadedPanelCount.
        if (loadDisposable == null) {
            loadDisposable = loadRequest().subscribe(new Action() {
                @Override
                public void run() throws Exception {
                    loadDisposable = null;
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable e) {
                    delegate.showError(e);
                }
            });
        }
    }

    @Override
    public void onPause() {
        if (loadDisposable != null) {
            // Cancels the remaining panel loads, while loadedPanelCount keeps the panels that
            // finished, so the next onResume continues from there.
            loadDisposable.dispose();
            loadDisposable = null;
        }
        super.onPause();
    }

    @Override
    public void updateTitle(TopBarTitle title) {
        // Without a title, the top bar shows the main logo.
        if (this.title == null) {
            title.setLogo(R.drawable.main_logo);
        } else {
            title.setTitle(this.title);
        }
    }

    public void setPanels(@NonNull List<Panel<?>> panelList) {
        this.panelList = panelList;
        // A new list restarts loading from its first panel.
        loadedPanelCount = 0;
        updatePanelContainer();
        // Update navigation
        setChildren(panelList);
    }

    private void updatePanelContainer() {
        view.panelContainer().removeAllViews();
        if (panelList != null) {
            // Panel views are added in list order, before any panel is prepared.
            for (Panel panel : panelList) {
                view.panelContainer().addView(panel.view);
            }
        }
    }

    @NonNull
    @Override
    public Completable prepare() {
        // The connection check runs first, and if it errors, no panel is prepared.
        return AlertMessage.checkInternetConnection(context)
            .andThen(Completable.create(new CompletableOnSubscribe() {
                @Override
                public void subscribe(@NonNull CompletableEmitter emitter) {
                    loadNextPanel(emitter);
                }
            }));
    }

    /**
     * Prepares panels one after another by calling itself from each success callback. The first
     * failure is logged and ends the emitter with that error, leaving the later panels unprepared.
     */
    private void loadNextPanel(@NonNull final CompletableEmitter emitter) {
        final Panel panel = getNextPanel();
        if (panel == null) {
            emitter.onComplete();
            return;
        }
        panel.prepare()
        .onErrorResumeNext(new Function<Throwable, CompletableSource>() {
            @Override
            public CompletableSource apply(@NonNull Throwable e) throws Exception {
                AppLog.error(e);
                return Completable.error(e);
            }
        })
        .subscribe(new Action() {
            @Override
            public void run() throws Exception {
                loadedPanelCount++;
                loadNextPanel(emitter);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable e) throws Exception {
                emitter.onError(e);
            }
        });
    }

    private Panel getNextPanel() {
        // Ends the first stage once the loaded panels overflow the screen. With a device height of
        // 1080 and panels 400 high, the sum is 800 after two loads, so the third panel is
        // returned. After three loads it is 1200, so null completes prepare() and the rest wait
        // for loadRequest().
        if (getContentHeight() > Device.getHeight()) {
            return null;
        }
        if (panelList != null) {
            if (loadedPanelCount < panelList.size()) {
                return panelList.get(loadedPanelCount);
            }
        }
        return null;
    }

    private int getContentHeight() {
        if (panelList == null) {
            return 0;
        }
        int sum = 0;
        // Sums the heights of loaded panels only; the size check keeps a cursor beyond the list
        // from reading past its end.
        for (int i = 0; i < loadedPanelCount; i++) {
            if (i < panelList.size()) {
                sum += panelList.get(i).getSize().height;
            }
        }
        return sum;
    }

    @NonNull
    public Completable loadRequest() {
        Completable completable = Completable.complete();
        final Action panelLoadCompleteAction = new Action() {
            @Override
            public void run() throws Exception {
                loadedPanelCount++;
            }
        };
        if (panelList != null) {
            // The chain covers panels from the current cursor to the end of the list as it stands
            // when this method runs.
            for (int i = loadedPanelCount; i < panelList.size(); i++) {
                completable = completable.andThen(panelList.get(i).prepare())
                        .andThen(Completable.fromAction(panelLoadCompleteAction))
                        .onErrorResumeNext(new Function<Throwable, CompletableSource>() {
                            @Override
                            public CompletableSource apply(@NonNull Throwable e) throws Exception {
                                AppLog.error(e);
                                return Completable.fromAction(panelLoadCompleteAction);
                            }
                        });
            }
        }
        return completable;
    }


    // Selectable
    @Override @Nullable
    protected List<? extends VisualElement> selectionList() {
        // Remote Up and Down navigation moves between the panels in list order.
        return panelList;
    }

    @Override
    public boolean handleRemoteKey(RemoteDeviceService.Key key, int action, KeyEvent event) {
        // The current child gets the key first; Up and Down move between panels only when the
        // child did not handle the key.
        boolean handled = super.handleRemoteKey(key, action, event);
        if (!handled) {
            switch (key) {
                case Up:
                    handled = selectPrevious();
                    break;
                case Down:
                    handled = selectNext();
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        // Runs even for unhandled keys and scrolls the deepest selected element into view.
        VisualElement selection = getLeafSelection();
        if (selection != null) {
            view.scrollToView(selection.view);
        }

        return handled;
    }

    private class ObserverDisposable implements Disposable {

        private boolean isDisposed = false;

        public ObserverDisposable() {

        }

        @Override
        public void dispose() {
            isDisposed = true;
        }

        @Override
        public boolean isDisposed() {
            return isDisposed;
        }
    }

}
