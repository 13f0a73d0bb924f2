/*
 * Holds one sheet button: its title and the Runnable tied to it.
 */
package ru.dalviza.sotalcloud.Menu.Controller;

import androidx.annotation.NonNull;

public class SheetButtonInfo {
    @NonNull
    public String title;
    @NonNull
    public Runnable action;

    public SheetButtonInfo(@NonNull String title, @NonNull Runnable action) {
        this.title = title;
        this.action = action;
    }
}
