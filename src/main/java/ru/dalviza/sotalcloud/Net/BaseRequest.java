package ru.dalviza.sotalcloud.Net;

import androidx.annotation.NonNull;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import ru.dalviza.sotalcloud.Menu.Assets.Category;

/**
 * Superclass for all requests. When subclassing, override {@link #getRequest()}
 */
public abstract class BaseRequest<Type> {

    /**
     * getRequest() is called on the caller's thread, but the Single it returns is only subscribed
     * after the empty Completable completes on an I/O thread. So the request work runs off the
     * caller.
     */
    public Single<Type> toObservable() {
        return Completable.complete().
                observeOn(Schedulers.io()).andThen(getRequest());
    }

    /**
     * Uses the same I/O hop as toObservable(), so results are delivered on the I/O thread.
     */
    @SuppressWarnings("WeakerAccess")
    public Single<Type> getThreadRequest() {
        return Completable.complete().
                observeOn(Schedulers.io()).andThen(getRequest());
    }

    /**
     * Adds a hop back to the Android main thread so onSuccess and onError can touch UI.
     */
    @NonNull
    public Single<Type> getUIRequest() {
        return
                getThreadRequest().observeOn(AndroidSchedulers.mainThread());
    }

    @NonNull public Single<Category> getUIRequestV2() {
        return
                getThreadRequestV2().observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Usable only where a subclass overrides getRequestV2(), because the base version returns
     * null.
     */
    @NonNull public Single<Category> getThreadRequestV2() {
        return Completable.complete().
                observeOn(Schedulers.io()).andThen(getRequestV2());
    }

    /**
     * Executes obtained request on the {@link Schedulers#io() I/O} thread
     * and sends notifications to {@link AndroidSchedulers#mainThread() UI} thread.
     * @param singleObserver Observer that handles onSuccess, onError callbacks
     */

    public void execute(@NonNull SingleObserver<Type> singleObserver) {
        getUIRequest().subscribe(singleObserver);
    }

    /**
     * Executes obtained request on the {@link Schedulers#io() I/O} thread
     * and sends notifications to {@link AndroidSchedulers#mainThread() UI} thread.
     * @param onSuccess Consumer that handles onSuccess callback
     * @param onError Consumer that handles onError callback
     */
    @SuppressWarnings("WeakerAccess")
    public void execute(@NonNull Consumer<Type> onSuccess, @NonNull Consumer<Throwable> onError) {
        getUIRequest().subscribe(onSuccess, onError);
    }

    /**
     * Subclasses only build the chain here. The wrappers above choose the threads.
     */
    @NonNull
    protected abstract Single<Type> getRequest();

    /**
     * V2 hook, typed to a single Category rather than the list type.
     */
    protected Single<Category> getRequestV2() {
        return null;
    }
}
