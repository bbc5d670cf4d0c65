/*
 * Result of a single request. EndChatHandler calls only onSuccess or onError on it.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;

public interface StatusListener {
    void onSuccess();

    void onError(MilatroError error);

    void onProgress(int percentage);
}
