/*
 * Wraps the server's parental-control calls in RxJava types. State, stored PIN, device id and
 * blocked channel list are all read from the same state endpoint, each read being a separate
 * request. Every write first fetches the current PIN, and the device id as well where needed, then
 * posts, and it counts as successful only when the response's "result" is nonzero. Public methods
 * run their network steps on the io scheduler and deliver on the main thread. The private helpers
 * stay on io so that they can be chained. checkAssetAvailability combines state and block list to
 * decide whether a channel or schedule needs a PIN prompt before playback.
 */
package ru.dalviza.sotalcloud.Net;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.BaseVideoAsset;
import ru.dalviza.sotalcloud.Menu.Assets.Channel;
import ru.dalviza.sotalcloud.Menu.Assets.Schedule;
import ru.dalviza.sotalcloud.Menu.Module.Settings.CheckPinAlert;
import ru.dalviza.sotalcloud.Utility.Data.JSON;
import ru.dalviza.sotalcloud.Utility.Data.LocaleService;

public class ParentalControlRequest {

    /**
     * Backs checkState, getPin, getDeviceID and getBlockList alike, so a pipeline that uses
     * several of them sends several requests to this endpoint.
     */
    private final RequestFunction checkStateParentalControlFunction = RequestFunction.getStandard(RequestLinkService.Type.checkStateParentalControl);
    private final RequestFunction checkPinParentalControlFunction = RequestFunction.getStandard(RequestLinkService.Type.checkPinParentalControl);
    /**
     * The post functions receive the RequestSource that the preceding map in each pipeline builds,
     * and they return the parsed JSON response.
     */
    private final RequestFunction enableParentalControlFunction = RequestFunction.post(RequestLinkService.Type.enableParentalControl);
    private final RequestFunction disableParentalControlFunction = RequestFunction.post(RequestLinkService.Type.disableParentalControl);
    private final RequestFunction editPinParentalControlFunction = RequestFunction.post(RequestLinkService.Type.editParentalControl);
    private final RequestFunction addToListParentalControlFunction = RequestFunction.post(RequestLinkService.Type.addToListParentalControl);
    private final RequestFunction removeFromListParentalControlFunction = RequestFunction.post(RequestLinkService.Type.removeFromListParentalControl);

    public ParentalControlRequest() {
    }

    @NonNull
    public Single<Boolean> checkState() {
        // observeOn(io) before the map puts the network call on the io scheduler; the final
        // observeOn hands the result back to the main thread.
        return Single.just(RequestSource.empty())
                .observeOn(Schedulers.io())
                .map(checkStateParentalControlFunction)
                .map(new Function<JSON, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull JSON json) throws Exception {
                        // A response without status.state is read as enabled.
                        return json.getJSON("status").getBoolean("state", true);
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    @NonNull
    private Single<String> getPin() {
        // Private and left on the io scheduler, so callers can chain further network steps without
        // bouncing through the main thread.
        return Single.just(RequestSource.empty())
                .observeOn(Schedulers.io())
                .map(checkStateParentalControlFunction)
                .map(new Function<JSON, String>() {
                    @Override
                    public String apply(@NonNull JSON json) throws Exception {
                        // The PIN is read from the top level of the response, not from "status",
                        // and falls back to "0000" when absent.
                        return json.getString("pin", "0000");
                    }
                });
    }

    @NonNull
    private Single<Integer> getDeviceID() {
        return Single.just(RequestSource.empty())
                .observeOn(Schedulers.io())
                .map(checkStateParentalControlFunction)
                .map(new Function<JSON, Integer>() {
                    @Override
                    public Integer apply(@NonNull JSON json) throws Exception {
                        // Falls back to 0 when status.device_id is missing.
                        return json.getJSON("status").getInt("device_id", 0);
                    }
                });
    }

    @NonNull
    public Single<Boolean> checkPin(@NonNull String pin) {
        // Sends the entered PIN as the only parameter; the server decides whether it matches.
        return Single.just(RequestSource.simple("pin", pin))
                .observeOn(Schedulers.io())
                .map(checkPinParentalControlFunction)
                .map(new Function<JSON, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull JSON json) throws Exception {
                        // As in checkState, a missing status.state is read as true.
                        return json.getJSON("status").getBoolean("state", true);
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    @NonNull
    public Single<List<Integer>> getBlockList() {
        return Single.just(RequestSource.empty())
                .observeOn(Schedulers.io())
                .map(checkStateParentalControlFunction)
                .map(new Function<JSON, List<Integer>>() {
                    @Override
                    public List<Integer> apply(@NonNull JSON json) throws Exception {
                        // status.channels is expected to be an array of channel ids; an empty
                        // array yields an empty list.
                        JSON array = json.getJSON("status").getJSON("channels");
                        List<Integer> result = new ArrayList<>(array.length());
                        for (int i = 0; i < array.length(); i++) {
                            result.add(array.getInt(i));
                        }
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }


    @NonNull
    public Completable addChannelToBlockList(@NonNull final Channel channel) {
        // The current PIN is fetched fresh for every add, and the post then runs on the io thread
        // that getPin emits on.
        return getPin()
                .map(new Function<String, RequestSource>() {
                    @Override
                    public RequestSource apply(@NonNull String pin) throws Exception {
                        return RequestSource.simple("pin", pin, "channel_id", channel.id);
                    }
                })
                .map(addToListParentalControlFunction)
                .flatMapCompletable(new Function<JSON, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull JSON json) throws Exception {
                        // Success needs a nonzero "result"; 0 or a missing key turns into an
                        // "Unknown error" failure of the Completable.
                        boolean result = json.getInt("result", 0) != 0;
                        if (!result) {
                            throw new Exception("Unknown error");
                        }
                        return Completable.complete();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    @NonNull
    public Completable removeChannelFromBlockList(@NonNull final Channel channel) {

        // Mirrors addChannelToBlockList with the remove endpoint: fresh PIN, post on io, nonzero
        // "result" required.
        return getPin()
                .map(new Function<String, RequestSource>() {
                    @Override
                    public RequestSource apply(@NonNull String pin) throws Exception {
                        return RequestSource.simple("pin", pin, "channel_id", channel.id);
                    }
                })
                .map(removeFromListParentalControlFunction)
                .flatMapCompletable(new Function<JSON, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull JSON json) throws Exception {
                        boolean result = json.getInt("result", 0) != 0;
                        if (!result) {
                            throw new Exception("Unknown error");
                        }
                        return Completable.complete();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    @NonNull
    public Completable changePinCode(@NonNull final String pinCode) {

        // Order matters: if parental control is off it is enabled first, then the old PIN is read
        // and sent together with the new one. Example: state false → enable with the current PIN
        // and device id → read the PIN → post old_pin and new_pin.
        return checkState()
                .flatMapCompletable(new Function<Boolean, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull Boolean currentState) throws Exception {
                        if (!currentState) {
                            return enableParentalControl();
                        }
                        return Completable.complete();
                    }
                })
                .andThen(getPin())
                .map(new Function<String, RequestSource>() {
                    @Override
                    public RequestSource apply(@NonNull String oldPin) throws Exception {
                        return RequestSource.simple("old_pin", oldPin, "new_pin", pinCode);
                    }
                })
                .map(editPinParentalControlFunction)
                .flatMapCompletable(new Function<JSON, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull JSON json) throws Exception {
                        boolean result = json.getInt("result", 0) != 0;
                        if (!result) {
                            throw new Exception("Unknown error");
                        }
                        return Completable.complete();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    @NonNull
    private Completable enableParentalControl(){
        // zipWith runs the PIN and device-id requests as two separate calls and pairs their
        // results; if either fails, the enable fails.
        return getPin().zipWith(getDeviceID(), new BiFunction<String, Integer, RequestSource>() {
            @Override
            public RequestSource apply(@NonNull String pinCode, @NonNull Integer deviceId) throws Exception {
                return RequestSource.simple("pin", pinCode , "device_id", deviceId);
            }
        })
        .map(enableParentalControlFunction)
        .flatMapCompletable(new Function<JSON, CompletableSource>() {
            @Override
            public CompletableSource apply(@NonNull JSON json) throws Exception {
                boolean result = json.getInt("result", 0) != 0;
                if (!result) {
                    throw new Exception("Unknown error");
                }
                return Completable.complete();
            }
        });
    }

    @NonNull
    public Completable disableParentalControl() {

        // Same request shape as enableParentalControl, but public, so the result is delivered on
        // the main thread.
        return getPin().zipWith(getDeviceID(), new BiFunction<String, Integer, RequestSource>() {
            @Override
            public RequestSource apply(@NonNull String pinCode, @NonNull Integer deviceId) throws Exception {
                return RequestSource.simple("pin", pinCode , "device_id", deviceId);
            }
        })
                .map(disableParentalControlFunction)
                .flatMapCompletable(new Function<JSON, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull JSON json) throws Exception {
                        boolean result = json.getInt("result", 0) != 0;
                        if (!result) {
                            throw new Exception("Unknown error");
                        }
                        return Completable.complete();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    @NonNull
    public Single<Boolean> checkAssetAvailability(@NonNull final Context context, @NonNull BaseVideoAsset asset) {
        final int channelId;
        // Only schedules, by way of their channel, and channels have a channel id to check; any
        // other asset type is allowed at once without a request.
        if (asset instanceof Schedule) {
            Schedule schedule = (Schedule) asset;
            channelId = schedule.channel.id;
        } else if (asset instanceof Channel) {
            Channel channel = (Channel) asset;
            channelId = channel.id;
        } else {
            return Single.just(true);
        }

        // Asks the user for the PIN and verifies it on the server.
        final Single<Boolean> result = Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull final SingleEmitter<Boolean> emitter) throws Exception {
                // Single.create is lazy, so the dialog appears only when the flatMap below returns
                // this Single. It is subscribed on the main thread because checkState and
                // getBlockList both emit there, so the dialog is shown from the main thread.
                new CheckPinAlert(context).showPinRequestAlert(new CheckPinAlert.Action() {
                    @Override
                    public void alertAction(@Nullable String pin) {
                        // A null PIN from the dialog fails the check with the localized text
                        // stored under the "parental_enter_pin_title" key.
                        if (pin == null) {
                            emitter.onError(new Throwable(LocaleService.Companion.getShared().getCurrentLocale(context).value("parental_enter_pin_title")));
                            return;
                        }
                        // The server's true or false answer becomes the availability result.
                        checkPin(pin).subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(@NonNull Boolean aBoolean) throws Exception {
                                emitter.onSuccess(aBoolean);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(@NonNull Throwable throwable) throws Exception {
                                // Only a server message that is exactly "invalid pin" is replaced
                                // with localized text; every other error passes through unchanged.
                                if (throwable.getLocalizedMessage() != null && throwable.getLocalizedMessage().equals("invalid pin")) {
                                    emitter.onError(new Throwable(LocaleService.Companion.getShared().getCurrentLocale(context).value("parental_control_invalid_pin")));
                                } else {
                                    emitter.onError(throwable);
                                }
                            }
                        });
                    }
                });
            }
        });

        return checkState()
                .zipWith(getBlockList(), new BiFunction<Boolean, List<Integer>, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull Boolean isEnabled, @NonNull List<Integer> blackList) throws Exception {
                        // A prompt is needed only when control is enabled and the channel is
                        // blocked. Example: enabled, list [5, 7], channel 7 → prompt; channel 3,
                        // or control disabled → no prompt.
                        return isEnabled && blackList.contains(channelId);
                    }
                })
                .flatMap(new Function<Boolean, SingleSource<? extends Boolean>>() {
                    @Override
                    public SingleSource<? extends Boolean> apply(@NonNull Boolean isShowPinRequest) throws Exception {
                        // No prompt needed means the asset is available, and no dialog is shown.
                        if (!isShowPinRequest) {
                            return Single.just(true);
                        }
                        return result;
                    }
                });

    }

}
