/*
 * Helpers for remote-control navigation: mapping key codes to directional keys and building the
 * highlight drawn behind a selected item.
 */
package ru.dalviza.sotalcloud.Utility;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.Utility.Style.StyleService;

public class RemoteDeviceService {
    public enum Key {
        Left,
        Up,
        Right,
        Down,
        Center,
        Back
    }

    /**
     * Maps the D-pad arrows, center and Back to Key; any other key code returns null, so callers
     * must handle null.
     */
    @Nullable
    public Key checkKeyCode(int keyCode) {
        Key result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: result = Key.Up; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: result = Key.Down; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: result = Key.Left; break;
            case KeyEvent.KEYCODE_DPAD_CENTER: result = Key.Center; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: result = Key.Right; break;
            case KeyEvent.KEYCODE_BACK: result = Key.Back; break;
            default: result = null; break;
        }
        return result;
    }

    @NonNull
    public static Drawable selectionBackground(@NonNull StyleService style) {
        GradientDrawable backgroundGradient = new GradientDrawable();
        backgroundGradient.setColor(0x88AAAAAA);
        return backgroundGradient;
    }
}
