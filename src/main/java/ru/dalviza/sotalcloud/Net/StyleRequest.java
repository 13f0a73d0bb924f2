/*
 * Builds style values as one flat key-to-value map for StyleService, while getRequest itself emits
 * StyleService's empty style. The helpers read a bundled plist, using a TV-only file on TV devices
 * when the config flag allows it, or a structure response whose style.json branch is chosen by
 * device type. Both are flattened by copyAllStyleValues, which merges every nested level into one
 * map.
 */
package ru.dalviza.sotalcloud.Net;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.Map;

import ru.dalviza.sotalcloud.AppDecisionConfig;
import ru.dalviza.sotalcloud.R;
import ru.dalviza.sotalcloud.Utility.Data.DataManager;
import ru.dalviza.sotalcloud.Utility.Data.JSON;
import ru.dalviza.sotalcloud.Utility.Device;
import ru.dalviza.sotalcloud.Utility.Style.StyleService;

public class StyleRequest extends BaseRequest<StyleService> {

    private static final RequestFunction styleRequestFunction = RequestFunction.getStandard(RequestLinkService.Type.structure);

    @NonNull
    public static StyleRequest load(Context context) {
        return new StyleRequest(context);
    }

    @NonNull
    private static Single<String> getDefaultStyleSource(@NonNull final Context context) {
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<String> emitter) throws Exception {
                int styleFile;
                // The TV-only file is used only when the flag is set and the device is a TV; every
                // other case uses the default file.
                if (AppDecisionConfig.useTVStyleForAllDeviceWithRemoteControls
                        && Device.getType() == Device.Type.TV)
                    styleFile = R.raw.default_style_tv_only;
                else
                    styleFile = R.raw.default_style;
                Log.d("StyleRequest", String.format("loading %s style", context.getResources().getResourceName(styleFile)));
                // The raw resource text is emitted as the single value; an exception thrown while
                // loading becomes the Single's error.
                emitter.onSuccess(DataManager.loadRaw(context, styleFile));
            }
        });
    }

    private static Function<String, Map<String, Object>> parseStyleXMLSource() {
        return new Function<String, Map<String, Object>>() {
            @Override
            public Map<String, Object> apply(@NonNull String styleXMLSource) throws Exception {
                Map<String, Object> style = DataManager.parsePlist(styleXMLSource);
                Map<String, Object> result = new HashMap<>();
                copyAllStyleValues(style, result);
                return result;
            }
        };
    }

    private static Function<JSON, Map<String, Object>> parseStyleJSONSource() {
        return new Function<JSON, Map<String, Object>>() {
            @Override
            public Map<String, Object> apply(@NonNull JSON style) throws Exception {
                // The flag forces this parse to fail, so no map is produced from the server style.
                if (AppDecisionConfig.forceAndroidResBackgroundColors) {
                    throw new Exception("No style info");
                }
                JSON styleJSON = style.getJSON("data").getJSON("style.json");
                Map<String, Object> result = new HashMap<>();
                // TV reuses the tablet branch. Any other device type keeps the whole style.json
                // object.
                switch (Device.getType()) {
                    case Phone:
                        styleJSON = styleJSON.getJSON("phone");
                        break;
                    case Tablet:
                        styleJSON = styleJSON.getJSON("tablet");
                        break;
                    case TV:
                        styleJSON = styleJSON.getJSON("tablet");
                        break;
                    default:
                        break;
                }

                // An empty branch, or the local-panel flag, fails the parse instead of returning
                // an empty map.
                if (AppDecisionConfig.useOnlyLocalHomePanel || styleJSON.length() == 0) {
                    throw new Exception("No style info");
                }

                copyAllStyleValues(styleJSON, result);
                return result;
            }
        };
    }

    /**
     * Flattens recursively: nested maps are walked and only leaf values are stored. For example
     * {"a":{"x":1},"y":2} becomes {"x":1,"y":2}. A key found in several branches keeps the value
     * visited last.
     */
    private static void copyAllStyleValues(Map<String, Object> source, Map<String, Object> dist) {
        for (String key: source.keySet()) {
            Object value = source.get(key);
            if (value instanceof Map<?, ?>) {
                copyAllStyleValues((Map<String, Object>)value, dist);
            } else {
                dist.put(key, value);
            }
        }
    }

    /**
     * A key whose child JSON is non-empty is walked as a nested object. Any other key is stored as
     * an Integer when getInteger yields one, and otherwise as its string value, which may be null.
     */
    private static void copyAllStyleValues(JSON source, Map<String, Object> dist) {
        for (String key: source.keyList()) {
            JSON json = source.getJSON(key);
            if (json.length() > 0) {
                copyAllStyleValues(json, dist);
            } else {
                Integer value = source.getInteger(key, null);
                if (value != null) {
                    dist.put(key, value);
                } else {
                        dist.put(key, source.getString(key, null));
                }
            }
        }
    }

    private final Context context;

    protected StyleRequest(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    protected Single<StyleService> getRequest() {
        // Emits StyleService's empty style at once, without using the stored context or any
        // request.
        return Single.just(StyleService.Companion.getEmptyStyle());
    }
}
