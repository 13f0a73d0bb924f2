/*
 * Supplies a device token as an RxJava Single. Each subscription stores its emitter, and
 * checkEmitter emits the token once it is known, asking FirebaseInstanceId only while the token is
 * null. Because deviceToken starts as "testdevice", subscribers receive that value at once. The
 * emitter is cleared after success so it is never signalled twice.
 */
package ru.dalviza.sotalcloud.Notification;

import com.google.firebase.iid.FirebaseInstanceId;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.annotations.NonNull;

public class NotificationObservable implements SingleOnSubscribe<String> {
    static final NotificationObservable instanceSource = new NotificationObservable();
    public static final Single<String> instance = Single.create(new NotificationObservable());
    private String deviceToken = "testdevice";
    private SingleEmitter<String> emitter;

    private NotificationObservable() {
    }

    @Override
    public void subscribe(@NonNull SingleEmitter<String> e) throws Exception {
        emitter = e;
        checkEmitter();
    }

    void checkEmitter() {
        if (deviceToken == null)
            deviceToken = FirebaseInstanceId.getInstance().getToken();
        if (deviceToken != null && emitter != null) {
            emitter.onSuccess(deviceToken);
            emitter = null;
        }
    }
}
