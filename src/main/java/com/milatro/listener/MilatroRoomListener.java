/*
 * Callbacks for a conference room and its streams. The unpublish and unsubscribe pairs follow the
 * server's boolean reply, and the error case carries a MilatroError whose code is -1. Each is
 * skipped when the room or its listener is null.
 */
package com.milatro.listener;

import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.exception.MilatroError;

public interface MilatroRoomListener {
    void onRoomConnected(MilatroRoom room);

    void onRoomDisconnected(MilatroRoom room);

    void onRoomError(MilatroRoom room, MilatroError error);

    void onStreamAdded(MilatroStream stream);

    void onStreamRemoved(MilatroStream stream);

    void onStreamPublished(MilatroStream stream, boolean isReconnecting);

    void onStreamPublishError(MilatroStream stream, MilatroError error, boolean isReconnecting);

    void onStreamUnPublished(MilatroStream stream);

    void onStreamUnPublishError(MilatroStream stream, MilatroError error);

    void onStreamSubscribed(MilatroStream stream, boolean isReconnecting);

    void onStreamSubscribeError(MilatroStream stream, MilatroError error, boolean isReconnecting);

    void onStreamUnSubscribed(MilatroStream stream);

    void onStreamUnSubscribeError(MilatroStream stream, MilatroError error);
}
