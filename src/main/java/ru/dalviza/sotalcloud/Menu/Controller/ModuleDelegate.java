/*
 * Defines the calls a module or the top bar can make on its host: screen blocking, navigation
 * between modules, sheet, errors, keyboard, top-bar visibility and orientation. StackType tells
 * the host how a new module enters the stack. nullObject implements each method as a no-op, so a
 * holder that stores it can call any method before a real delegate is attached.
 */
package ru.dalviza.sotalcloud.Menu.Controller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType;

public interface ModuleDelegate {
    /**
     * In ModuleController, Start and Root replace the whole stack while MainMenu and Stack push
     * onto it, and each value also selects the entry animation.
     */
    enum StackType {Start, MainMenu, Root, Stack}

    void blockScreen();

    void unblockScreen();

    void returnToHomeScreen();

    void backToPreviousModule();

    void reloadModule();

    void logout();

    void addModule(@NonNull ModuleType moduleType, @NonNull StackType stackType);
    /**
     * data is handed to the module factory when the module is created and may be null; the
     * two-argument form passes null.
     */
    void addModule(@NonNull ModuleType moduleType, @NonNull StackType stackType, @Nullable Object data);

    void showWebSite(@NonNull String url);

    void showSheet(@NonNull String title, @NonNull SheetButtonInfo... buttonsInfo);
    void hideSheet();

    void showError(Throwable e);

    void hideKeyboard();

    void showTopBar(long timeDelay);
    void hideTopBar(long timeDelay);

    void setStandardOrientation();
    void setLandscapeOrientation();
    void setFreeOrientation();

    /**
     * Each method does nothing, so showError drops the error and navigation requests have no
     * effect.
     */
    public static ModuleDelegate nullObject = new ModuleDelegate() {
        @Override
        public void blockScreen() {

        }

        @Override
        public void unblockScreen() {

        }

        @Override
        public void returnToHomeScreen() {

        }

        @Override
        public void backToPreviousModule() {

        }

        @Override
        public void reloadModule() {

        }

        @Override
        public void logout() {

        }

        @Override
        public void addModule(@NonNull ModuleType moduleType, @NonNull StackType stackType) {

        }

        @Override
        public void addModule(@NonNull ModuleType moduleType, @NonNull StackType stackType, @Nullable Object data) {

        }

        @Override
        public void showWebSite(@NonNull String url) {

        }

        @Override
        public void showSheet(@NonNull String title, @NonNull SheetButtonInfo... buttonsInfo) {

        }

        @Override
        public void hideSheet() {

        }

        @Override
        public void hideTopBar(long timeDelay) {

        }

        @Override
        public void hideKeyboard() {

        }

        @Override
        public void showTopBar(long timeDelay) {

        }

        @Override
        public void setStandardOrientation() {

        }

        @Override
        public void setLandscapeOrientation() {

        }

        @Override
        public void setFreeOrientation() {

        }

        @Override
        public void showError(Throwable e) {
        }

    };
}
