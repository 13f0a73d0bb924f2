/*
 * Static logging helpers over android.util.Log, plus RxJava adapters that route stream errors into
 * the same log. Ordinary messages go to the tag "SotalAppLog" and network messages to
 * "SotalAppNet", both built from the shared base tag.
 */
package ru.dalviza.sotalcloud.Utility;

import android.util.Log;

import io.reactivex.CompletableObserver;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class AppLog {
    private static final String logBaseTag = "SotalApp";
    private static final String logTag = logBaseTag + "Log";
    private static final String logNetTag = logBaseTag + "Net";

    public static void log(@NonNull String message) {
        Log.d(logTag, message);
    }

    public static void netLog(@NonNull String message) { Log.d(logNetTag, message); }

    /**
     * Logs at error level; error() below logs the same text at warn level.
     */
    public static void criticalError(Throwable e) {
        Log.e(logTag, getErrorMessage(e));
    }

    public static void error(Throwable e) {
        Log.w(logTag, getErrorMessage(e));
    }

    @NonNull
    public static CompletableObserver errorSubscriber() {
        return new CompletableObserver() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(@NonNull Throwable e) {
                AppLog.criticalError(e);
            }
        };
    }

    @NonNull
    public static Consumer<Throwable> errorConsumer() {
        return new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                AppLog.criticalError(throwable);
            }
        };
    }

    /**
     * Falls back in order: a null throwable gives "Unknown error", then the localized message is
     * used, then the plain message, then toString(), which includes the class name.
     */
    private static String getErrorMessage(Throwable e) {
        if (e == null)
            return "Unknown error";
        if (e.getLocalizedMessage() != null)
            return e.getLocalizedMessage();
        if (e.getMessage() != null)
            return e.getMessage();
        return e.toString();
    }

    /**
     * Returns an identity function for use in map(): it logs the fixed text each time an item
     * passes and returns the item unchanged.
     */
    public static <Type> Function<Type, Type> logMessage(@NonNull String log, Class<Type> typeClass) {
        Function<Type, Type> result = new Function<Type, Type>() {
            @Override
            public Type apply(@NonNull Type t) throws Exception {
                AppLog.log(log);
                return t;
            }
        };
        return result;
    }
}
