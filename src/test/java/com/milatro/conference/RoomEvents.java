/*
 * Turns each room and stream callback into a word, such as connected:5 or subscribed:alice:false,
 * and adds it to the inherited Events record, where a test can await it. Offered streams are also
 * kept by id, so that once a test has seen a stream's added word it can take the stream object
 * itself.
 */
package com.milatro.conference;

import com.milatro.Events;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records a room's events as short words, and the streams it was offered, for tests to wait on.
 */
public class RoomEvents extends Events implements MilatroRoomListener, MilatroStream.MilatroStreamListener {
    /** Streams offered by onStreamAdded, by id. */
    public final Map<String, MilatroStream> added = new ConcurrentHashMap<>();

    @Override
    public void onRoomConnected(MilatroRoom room) {
        add("connected:" + room.getId());
    }

    @Override
    public void onRoomDisconnected(MilatroRoom room) {
        add("disconnected:" + room.getId());
    }

    @Override
    public void onRoomError(MilatroRoom room, MilatroError error) {
        // Error words carry both the code and the message, so error:2:Join room failed. differs
        // from error:1:Join room failed.
        add("error:" + error.getCode() + ":" + error.getMessage());
    }

    @Override
    public void onStreamAdded(MilatroStream stream) {
        // The stream is put in the map before its word is added, so a test that has awaited the
        // word finds the stream already there.
        added.put(stream.getId(), stream);
        add("added:" + stream.getUserId());
    }

    @Override
    public void onStreamRemoved(MilatroStream stream) {
        add("removed:" + stream.getUserId());
    }

    @Override
    public void onStreamPublished(MilatroStream stream, boolean isReconnecting) {
        // The flag tells a first publish (published:false) from one repeated after a reconnect
        // (published:true).
        add("published:" + isReconnecting);
    }

    @Override
    public void onStreamPublishError(MilatroStream stream, MilatroError error, boolean isReconnecting) {
        add("publishError:" + error.getMessage());
    }

    @Override
    public void onStreamUnPublished(MilatroStream stream) {
        add("unpublished");
    }

    @Override
    public void onStreamUnPublishError(MilatroStream stream, MilatroError error) {
        add("unpublishError:" + error.getMessage());
    }

    @Override
    public void onStreamSubscribed(MilatroStream stream, boolean isReconnecting) {
        add("subscribed:" + stream.getUserId() + ":" + isReconnecting);
    }

    @Override
    public void onStreamSubscribeError(MilatroStream stream, MilatroError error, boolean isReconnecting) {
        add("subscribeError:" + error.getMessage());
    }

    @Override
    public void onStreamUnSubscribed(MilatroStream stream) {
        add("unsubscribed:" + stream.getUserId());
    }

    @Override
    public void onStreamUnSubscribeError(MilatroStream stream, MilatroError error) {
        add("unsubscribeError:" + error.getMessage());
    }

    @Override
    public void onStreamMediaAvailable(MilatroStream stream) {
        add("media:" + stream.getUserId());
    }

    /** The stream last offered from the user. */
    public MilatroStream addedFrom(String userId) throws InterruptedException {
        // Waits for this user's added word before searching, since streams are offered
        // asynchronously.
        await("added:" + userId);
        for (MilatroStream stream : added.values()) {
            if (userId.equals(stream.getUserId())) {
                // Removing the stream means a later call for the same user returns a stream only
                // after a new offer.
                added.remove(stream.getId());
                return stream;
            }
        }
        // Reached only if, after the wait, the map holds no stream of that user.
        throw new AssertionError("no stream of " + userId);
    }
}
