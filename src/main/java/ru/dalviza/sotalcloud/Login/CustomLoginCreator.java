/*
 * Static hooks for a custom login screen and password reset. Both availability checks return
 * false, so both activity launchers return null and tryToSaveLanguageToBackend does nothing.
 * Callers must handle a null Intent.
 */
package ru.dalviza.sotalcloud.Login;

import android.content.Context;
import android.content.Intent;

public class CustomLoginCreator {

    public static boolean haveCustomLogin() {
        return false;
    }

    public static boolean haveResetPassword() {
        return false;
    }

    public static void tryToSaveLanguageToBackend(String lang) {

    }

    public static Intent runCustomLoginActivity(Context context) {
        if (!haveCustomLogin())
            return null;
        Intent intent = null;
        return intent;
    }

    public static Intent runResetLoginActivity(Context context) {
        if (!haveResetPassword())
            return null;
        Intent intent = null;
        return intent;
    }
}
