/*
 * Gets either the result of type T or a MilatroError for one request.
 */
package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

public interface CallbackListener<T> {
    void onSuccess(T data);

    void onError(MilatroError error);
}
