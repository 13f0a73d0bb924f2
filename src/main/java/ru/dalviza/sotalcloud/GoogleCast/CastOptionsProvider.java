package ru.dalviza.sotalcloud.GoogleCast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

import ru.dalviza.sotalcloud.BuildConfig;

/**
 * Named in the manifest (OPTIONS_PROVIDER_CLASS_NAME), where CastContext looks for it: hands the
 * Cast framework the receiver application id.
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder().setReceiverApplicationId(BuildConfig.RECEIVER_APPLICATION_ID).build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
