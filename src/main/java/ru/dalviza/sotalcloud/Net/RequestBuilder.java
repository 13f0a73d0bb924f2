/*
 * Abstract builder whose build() produces its Result as an RxJava Single.
 */
package ru.dalviza.sotalcloud.Net;

import io.reactivex.Single;
import io.reactivex.annotations.NonNull;

public abstract class RequestBuilder<Result> {

    @NonNull
    public abstract Single<Result> build();
}
