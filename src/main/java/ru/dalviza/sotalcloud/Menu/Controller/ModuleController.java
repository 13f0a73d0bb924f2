/*
 * Hosts the menu screen as an activity. It builds a bottom sheet, a module stack and a top bar
 * from the layout, then acts as the delegate for modules and the top bar. It asks the module
 * factory for modules and places them on the stack with an animator chosen from the stack type,
 * then refreshes the top bar from the current module. On TV devices remote keys go first to the
 * sheet, then to whichever of the top bar or module holds the TV selection, and unhandled Up, Down
 * and Back move the selection or go back.
 */
package ru.dalviza.sotalcloud.Menu.Controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Completable;

import java.net.UnknownHostException;

import ru.dalviza.sotalcloud.AppDecisionConfig;
import ru.dalviza.sotalcloud.BaseActivity;
import ru.dalviza.sotalcloud.Init.InitActivity;
import ru.dalviza.sotalcloud.Login.CustomLoginCreator;
import ru.dalviza.sotalcloud.Login.LoginActivity;
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleFabric;
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType;
import ru.dalviza.sotalcloud.Menu.Module.Module;
import ru.dalviza.sotalcloud.Menu.TopBar.TopBar;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.CancelError;
import ru.dalviza.sotalcloud.Utility.Device;
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService;
import ru.dalviza.sotalcloud.Utility.View.AlertMessage;
import ru.dalviza.sotalcloud.Utility.View.ColorImageView;

public class ModuleController extends BaseActivity implements ModuleDelegate {

    /**
     * Home module built by prepareRequest before this activity starts; it is static so it is still
     * there at the first onResume, where showStartModule uses it and resets it to null.
     */
    private static Module startModule;
    private TopBar topBar;
    private ModuleStack stack;
    private SheetPopup sheet;

    private ModuleFabric moduleFabric;

    /**
     * Builds the Home module ahead of time with the current base style and no data, and completes
     * once it is stored in startModule, so a caller can wait for it before opening this activity;
     * factory errors pass through the returned Completable.
     */
    public static Completable prepareRequest(Context context) {
        return ModuleFabric.Companion.createFabric(context)
                .createModule(ModuleType.Home, Companion.getBaseActivityStyle(), null)
                .flatMapCompletable(m -> {
                    startModule = m;
                    return Completable.complete();
                });
    }

    /**
     * Which part receives the remote keys that the sheet does not take: nothing, the top bar or
     * the current module.
     */
    private enum TVSelection {
        None,
        TopBar,
        Module
    }

    private boolean hackSelectedOnes = false;
    /**
     * Starts as None, so remote keys reach neither the top bar nor the module until Up or Down
     * selects one.
     */
    @NonNull
    private TVSelection tvSelection = TVSelection.None;
    /**
     * A null result from checkKeyCode means the code is not treated as a remote key, and the event
     * then falls through to the default dispatch.
     */
    private final RemoteDeviceService remoteDeviceService = new RemoteDeviceService();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not handed to the superclass; a non-null bundle leads to a full
        // restart below instead.
        super.onCreate(null);

        moduleFabric = ModuleFabric.Companion.createFabric(this);

        // After recreation with saved state, or before Device is initialised, the screen is not
        // built and the app goes back through InitActivity, so the init steps below only run on a
        // fresh start.
        if (savedInstanceState != null || !Device.isInit()) {
            restartApp();
        } else {
            setContentView(R.layout.module_controller);
            initSheet();
            initStack();
            initTopBar();
            updateStyle();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("ModuleController", String.format("dispatchKeyEvent %s", event));
        // Any remote key other than Back on a device not yet typed as TV marks it as TV, since
        // phones send Back, volume and keyboard keys too.
        final RemoteDeviceService.Key key = remoteDeviceService.checkKeyCode(event.getKeyCode());
        if (Device.getType() != Device.Type.TV && key != null && key != RemoteDeviceService.Key.Back) {
            Device.saveDeviceKindAsTV(this);
        }
        // On TV only the key-down of a recognised key is handled here, and it is consumed even
        // when nothing reacts to it; key-ups and other keys go to the default dispatch.
        if (Device.getType() == Device.Type.TV && key != null && event.getAction() == KeyEvent.ACTION_DOWN) {

            // Fallback when neither the sheet nor the selected part consumed the key: Up moves the
            // selection to the top bar, Down to the module, Back goes back, and any other key does
            // nothing.
            if (!handleKey(key, event.getKeyCode(), event)) {
                switch (key) {
                    case Up:
                        selectTabBar();
                        break;
                    case Down:
                        selectModule();
                        break;
                    case Back:
                        backToPreviousModule();
                        break;
                }
            }

            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Returns whether the key was consumed. A visible sheet takes every key, so the top bar and
     * module get none while it is open, and with no selection nothing is consumed.
     */
    private boolean handleKey(@NonNull RemoteDeviceService.Key key, int keyCode, KeyEvent event) {
        if (sheet.isVisible) return sheet.handleRemoteKey(key, keyCode, event);

        switch (tvSelection) {
            default:
                return false;
            case Module:
                return stack.getCurrentModule().handleRemoteKey(key, keyCode, event);
            case TopBar:
                return topBar.handleRemoteKey(key, keyCode, event);
        }
    }

    /**
     * Turns off the module highlight before enabling the top bar one, so only one part shows the
     * TV selection.
     */
    private void selectTabBar() {
        tvSelection = TVSelection.TopBar;
        if (stack.getCurrentModule() != null) {
            stack.getCurrentModule().disableTVSelection();
        }
        topBar.enableTVSelection();
    }

    private void selectModule() {
        tvSelection = TVSelection.Module;
        if (stack.getCurrentModule() != null) {
            stack.getCurrentModule().enableTVSelection();
        }
        topBar.disableTVSelection();
    }

    private void selectNone() {
        tvSelection = TVSelection.None;
        if (stack.getCurrentModule() != null) {
            stack.getCurrentModule().disableTVSelection();
        }
        topBar.disableTVSelection();
    }

    /**
     * This activity is finished here so that no empty instance stays in the task.
     */
    private void restartApp() {
        startActivity(new Intent(this, InitActivity.class));
        finish();
    }

    private void initSheet() {
        View containerView = findViewById(R.id.bottom_sheet);
        View fullBlockView = findViewById(R.id.block_sheet_view);
        View selectionView = findViewById(R.id.sheet_selection);
        sheet = new SheetPopup(this, containerView, fullBlockView, selectionView);
        sheet.setStyle(Companion.getBaseActivityStyle());
    }

    private void initStack() {
        stack = new ModuleStack();
        // Complex and Player modules live in separate containers; ModuleStack picks the container
        // from each module's content type.
        stack.setContainer(Module.ContentType.Complex, findViewById(R.id.module_panel_container));
        stack.setContainer(Module.ContentType.Player, findViewById(R.id.module_full_container));
    }

    private void initTopBar() {
        topBar = new TopBar(this, findViewById(R.id.top_bar_top_panel));
        ((ViewGroup)findViewById(R.id.top_bar)).addView(topBar.view);
        topBar.setStyle(Companion.getBaseActivityStyle());

        // The top bar reports its actions back through this activity.
        topBar.setDelegate(this);
    }

    /**
     * The background colour comes from the app resource when the config flag forces it and from
     * the base style otherwise; the image and its mode always come from the style.
     */
    private void updateStyle() {
        ColorImageView backgroundView = findViewById(R.id.background_view);
        //noinspection ConstantConditions
        backgroundView.setBackgroundColor(AppDecisionConfig.forceAndroidResBackgroundColors ?
                getResources().getColor(R.color.mainBackgroundColor) : Companion.getBaseActivityStyle().getGeneral().backgroundColor());
        backgroundView.setImageLink(this, Companion.getBaseActivityStyle().getGeneral().backgroundImage());
        backgroundView.setMode(Companion.getBaseActivityStyle().getGeneral().backgroundImageMode());
    }

    @Override
    protected void onPause() {
        // stack stays null when onCreate took the restart path, so both lifecycle methods skip
        // module handling then.
        if (stack != null) {
            if (stack.getCurrentModule() != null) {
                stack.getCurrentModule().onPause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (stack != null) {
            // An empty stack means this is the first resume after creation, so the start module is
            // shown; later resumes are forwarded to the current module.
            if (stack.getCurrentModule() == null) {
                showStartModule();
            } else {
                stack.getCurrentModule().onResume();
            }
        }
    }

    /**
     * Type last passed to the three-argument addModule, reset to null by going back or going home;
     * while it is Search, the two-argument addModule drops requests.
     */
    private ModuleType moduleType;

    @Override
    public void logout() {
        // A configured custom login activity is started with the Logout extra, otherwise the
        // standard logout intent is used; this activity is finished either way.
        if (CustomLoginCreator.haveCustomLogin()) {
            Intent intent = CustomLoginCreator.runCustomLoginActivity(this);
            intent.putExtra("Logout", true);
            startActivity(intent);
        } else {
            startActivity(LoginActivity.Companion.logoutIntent(this));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Because the system Back is routed here, it never closes this activity directly.
        backToPreviousModule();
    }

    @Override
    public void backToPreviousModule() {
        moduleType = null;
        // On TV a single-module stack makes Back push MainMenu instead. Elsewhere ModuleStack
        // ignores the call for a single module, but the top bar is still refreshed.
        if (!stack.canReturnToPreviousModule() &&
                Device.getType() == Device.Type.TV) {
            addModule(ModuleType.MainMenu, StackType.Stack);
        } else {
            // The selection is cleared before the swap and, if something was selected, given to
            // the new current module afterwards, so the highlight follows the visible module.
            boolean enableTVSelection = tvSelection != TVSelection.None;
            selectNone();

            hideKeyboard();
            stack.backToPreviousModule();
            updateTopBar();

            if (enableTVSelection) {
                selectModule();
            }

            unblockScreen();
        }
    }

    @Override
    public void returnToHomeScreen() {
        moduleType = null;
        boolean enableTVSelection = tvSelection != TVSelection.None;
        selectNone();

        hideKeyboard();
        // Replaces the whole stack with a new Home module and no animation. updateTopBar here
        // reflects the stack as it stands now, and showModule refreshes the bar again once Home is
        // placed.
        addModule(ModuleType.Home, StackType.Start);
        updateTopBar();

        if (enableTVSelection) {
            selectModule();
        }
    }

    @Override
    public void reloadModule() {
        stack.getCurrentModule().reload();
    }

    private void showStartModule() {
        // Falls back to creating Home when nothing was prepared; the prepared module is used once
        // and cleared, so a later instance of this activity builds its own.
        if (startModule == null) {
            this.addModule(ModuleType.Home, StackType.Start);
        } else {
            showModule(startModule, ModuleAnimator.createNone(this), false);
        }
        startModule = null;
    }

    @Override
    public void addModule(@NonNull ModuleType moduleType, @NonNull StackType stackType) {
        // Requests are ignored while the last three-argument add was Search; backToPreviousModule
        // and returnToHomeScreen clear moduleType first, so their own adds still pass.
        if (this.moduleType == null || this.moduleType != ModuleType.Search)
            this.addModule(moduleType, stackType, null);
    }

    @Override
    public void addModule(@NonNull ModuleType moduleType, @NonNull StackType stackType, @Nullable Object data) {
        this.moduleType = moduleType;

        // The stack type picks the animator and whether to push or replace: Start replaces with
        // none, MainMenu pushes with a fade-in, Root replaces with the right animator and Stack
        // pushes with it.
        switch (stackType) {
            case Start:
                showModule(moduleType, data, ModuleAnimator.createNone(this), false);
                break;
            case MainMenu:
                showModule(moduleType, data, ModuleAnimator.createFadeIn(this), true);
                break;
            case Root:
                showModule(moduleType, data, ModuleAnimator.createRight(this), false);
                break;
            case Stack:
                showModule(moduleType, data, ModuleAnimator.createRight(this), true);
                break;
        }
    }

    private void showModule(@NonNull ModuleType type, @Nullable Object data,
                            @NonNull final ModuleAnimator animator,final boolean addToStack) {
        // Blocks the screen, then creates the module. On success the other showModule places it
        // and unblocks; on failure the screen is unblocked and showError reports the error.
        blockScreenRequest().andThen(moduleFabric.createModule(type, Companion.getBaseActivityStyle(), data)).subscribe(m -> {
            showModule(m, animator, addToStack);
        }, e -> {
            unblockScreen();
            showError(e);
        });
    }

    /**
     * If ModuleStack is mid-animation it ignores the add or set, yet the module still gets this
     * delegate and the style, and the top bar is refreshed from the unchanged stack.
     */
    private void showModule(@NonNull Module module,@NonNull ModuleAnimator animator, boolean addToStack) {
        boolean enableTVSelection = tvSelection != TVSelection.None;
        selectNone();

        hideKeyboard();
        if (addToStack) {
            stack.addModule(module, animator);
        } else {
            stack.setModule(module, animator);
        }
        module.setDelegate(this);
        module.setStyle(Companion.getBaseActivityStyle());

        unblockScreen();
        updateTopBar();

        if (enableTVSelection) {
            selectModule();
            module.enableTVSelection();
        }
    }

    @Override
    public void showWebSite(@NonNull String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void showSheet(@NonNull String title, @NonNull SheetButtonInfo... buttonsInfo) {
        sheet.show(title, buttonsInfo);
    }

    @Override
    public void hideSheet() {
        sheet.hide();
    }

    private void showInternetMissingMessage() {
        unblockScreen();
        AlertMessage.showInternetMissingMessage(this);
    }

    @Override
    public void showError(Throwable e) {
        // An unknown-host error becomes the no-internet alert, which also unblocks the screen;
        // CancelError is dropped silently and anything else goes to the base handler.
        if (e instanceof UnknownHostException) {
            showInternetMissingMessage();
        } else if (!(e instanceof CancelError)) {
            super.showError(e);
        }
    }

    private void updateTopBar() {
        // Player content gives the Player bar; otherwise it is Stack when there is a module to go
        // back to and Root when not. A null additional button title shows the search button
        // instead.
        if (stack.getCurrentModule().getType() == Module.ContentType.Player) {
            topBar.setType(TopBar.Type.Player);
        } else {
            if (stack.canReturnToPreviousModule()) {
                topBar.setType(TopBar.Type.Stack);
            } else {
                topBar.setType(TopBar.Type.Root);
            }
        }

        stack.getCurrentModule().updateTitle(topBar.title);
        if (stack.getCurrentModule().additionalButtonTitle() == null) {
            topBar.showAdditionalSearchButton();
        } else {
            // The listener looks up the current module at click time, not the module present when
            // the bar was set up.
            topBar.showAdditionalButton(stack.getCurrentModule().additionalButtonTitle(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stack.getCurrentModule().additionalButtonAction();
                }
            });
        }
    }

    @Override
    public void showTopBar(long timeDelay) {
        topBar.show(timeDelay);
    }

    @Override
    public void hideTopBar(long timeDelay) {
        topBar.hide(timeDelay);
    }

    /**
     * The three orientation requests from modules map onto the base activity's orientation
     * helpers.
     */
    @Override
    public void setStandardOrientation() {
        chooseOrientation();
    }

    @Override
    public void setLandscapeOrientation() {
        chooseLandscapeOrientation();
    }

    @Override
    public void setFreeOrientation() {
        chooseFreeOrientation();
    }
}
