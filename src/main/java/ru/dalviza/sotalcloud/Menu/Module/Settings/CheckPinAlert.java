/*
 * Shows dialogs for the parental-control PIN. One dialog takes a numeric password entry and
 * reports the typed PIN, or null when dismissed, through Action. Single-button dialogs show
 * localized messages about PIN outcomes. All texts except the request dialog's cancel label come
 * from the current locale via LocaleService. isActive is set when either dialog opens and cleared
 * in their close handlers. editText is replaced on every request, and hideKeyboard and pinValue
 * read the latest one.
 */
package ru.dalviza.sotalcloud.Menu.Module.Settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.Utility.Data.LocaleService;

public class CheckPinAlert {

    @NonNull
    private Context context;
    /**
     * Holds the input field of the most recent request dialog; it stays null until the first
     * request.
     */
    private EditText editText;

    private boolean isActive = false;

    /**
     * pin is null when the user backs out. Otherwise it is the field's text, which can be empty.
     */
    public interface Action {
        void alertAction(@Nullable String pin);
    }

    public CheckPinAlert(@NonNull Context context) {
        this.context = context;
    }

    public void showPinRequestAlert(@NonNull final Action action) {
        isActive = true;
        LocaleService.Locale locale = LocaleService.Companion.getShared().getCurrentLocale(context);
        editText = new EditText(context);
        // The number class with the password variation gives a digit keyboard and masked input.
        editText.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);
        final AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(locale.value("parental_enter_pin_title"))
                .setView(editText)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        action.alertAction(null);
                        isActive = false;
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard();
                        // dismiss() is used instead of cancel() so the cancel listener above does
                        // not report null a second time.
                        dialog.dismiss();
                        action.alertAction(null);
                        isActive = false;
                    }
                })
                .setPositiveButton(locale.value("settings_parental_control_ok_button"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard();
                        dialog.dismiss();
                        action.alertAction(pinValue());
                        isActive = false;
                    }
                })
                .create();
        alert.show();
        // Dialog buttons exist only after show(), so this must follow it. Making them unfocusable
        // keeps key focus on the PIN field.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setFocusable(false);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setFocusable(false);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Enter key or the IME Done or Next action submits the PIN. The listener
                // returns false, so the editor's default handling still runs.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard();
                    alert.dismiss();
                    action.alertAction(pinValue());
                    isActive = false;
                }
                return false;
            }
        });
    }

    /**
     * The null check covers calls made before any request dialog has created the field.
     */
    private void hideKeyboard() {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void showInvalidPinError() {
        String errorMessage = LocaleService.Companion.getShared().getCurrentLocale(context).value("parental_control_edit_pin_invalid_message");
        showPinAlert(errorMessage);
    }

    public void showIncorrectPinError() {
        String errorMessage = LocaleService.Companion.getShared().getCurrentLocale(context).value("parental_control_invalid_pin");
        showPinAlert(errorMessage);
    }

    public void showChangePinMessage() {
        String errorMessage = LocaleService.Companion.getShared().getCurrentLocale(context).value("parental_control_edit_success_message");
        showPinAlert(errorMessage);
    }

    public void showChangePinError() {
        String errorMessage = LocaleService.Companion.getShared().getCurrentLocale(context).value("parental_control_edit_failure_message");
        showPinAlert(errorMessage);
    }

    /**
     * The message is shown as the title, with one OK button. The dialog can also be closed with
     * back, which does not touch isActive.
     */
    private void showPinAlert(@NonNull String message) {
        isActive = true;
        LocaleService.Locale locale = LocaleService.Companion.getShared().getCurrentLocale(context);
        final AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(message)
                .setCancelable(true)
                .setNegativeButton(locale.value("settings_parental_control_ok_button"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This dialog has no cancel listener, so cancel() here just closes it.
                        dialog.cancel();
                        isActive = false;
                    }
                })
                .create();
        alert.show();
    }

    /**
     * Requires editText; it is only called from the request dialog's handlers, after the field was
     * created.
     */
    private String pinValue() {
        return editText.getText().toString();
    }
}
