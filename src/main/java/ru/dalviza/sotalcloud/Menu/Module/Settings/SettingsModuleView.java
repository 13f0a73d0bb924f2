/*
 * A settings screen inflated from module_settings with a build info label, a language spinner, and
 * buttons for parental control, logout and password reset. Its views are looked up in field
 * initializers. These run right after the super constructor inflates the layout and before the
 * constructor body. The owner supplies the spinner adapter, a locale listener and the button
 * actions through setters. The reset password button stays hidden until its action is set.
 */
package ru.dalviza.sotalcloud.Menu.Module.Settings;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView;
import ru.dalviza.sotalcloud.R;

public class SettingsModuleView extends BaseLayoutView {

    @NonNull
    private final TextView buildInfoLabel = findViewById(R.id.build_info_label);

    @NonNull
    final Spinner languageSpinner = findViewById(R.id.language_spinner);
    @NonNull
    final View languagePanelView = findViewById(R.id.language_panel);

    @NonNull
    private final TextView parentalControlButton = findViewById(R.id.parental_control_button);
    @NonNull
    final View parentalControlPanelView = findViewById(R.id.parental_control_panel);

    @NonNull
    private final TextView logout_button = findViewById(R.id.logout_button);
    @NonNull
    final View logout_panel = findViewById(R.id.logout_panel);

    @NonNull
    private final TextView reset_password_button = findViewById(R.id.reset_password_button);
    @NonNull
    final View reset_password_panel = findViewById(R.id.reset_password_panel);


    public SettingsModuleView(@NonNull Context context) {
        super(context, R.layout.module_settings);


        // Hidden by default; setResetPasswordButtonAction makes it visible again.
        reset_password_button.setVisibility(GONE);

        buildInfoLabel.setText("1.2.8(2008)");
    }

    public void setLocaleAdapter(@NonNull SpinnerAdapter adapter, int selection) {
        languageSpinner.setAdapter(adapter);
        // The selection is set after the adapter, so the index refers to the new list.
        languageSpinner.setSelection(selection);
    }

    public void setLocaleListener(@NonNull final LocaleListener listener) {
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Null items are skipped; LocaleSpinnerAdapter returns null for every position
                // while its list is null.
                Object obj = languageSpinner.getAdapter().getItem(position);
                if (obj == null) return;
                listener.changeLocale(obj);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void updateStyle() {
        super.updateStyle();

        int sdk_version = Build.VERSION.SDK_INT;
        buildInfoLabel.setTextColor(style.getGeneral().secondaryTextColor());
        // The spinner and its parent view are both passed to the style, which customizes them
        // together.
        style.customizeLanguageSpinner(findViewById(R.id.language_spinner), findViewById(R.id.language_spinner_parent));


        parentalControlButton.setTextColor(style.getGeneral().activeColor());
    }

    public interface LocaleListener {
        void changeLocale(@NonNull Object locale);
    }

    public void setParentalControlAction(@NonNull final Runnable action) {
        parentalControlButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                action.run();
            }
        });
    }

    public void setLogoutButtonAction(@NonNull final Runnable action) {
        logout_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                action.run();
            }
        });
    }

    public void setResetPasswordButtonAction(@NonNull final Runnable action) {
        // Supplying an action is what reveals this button.
        reset_password_button.setVisibility(VISIBLE);
        reset_password_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                action.run();
            }
        });
    }
}
