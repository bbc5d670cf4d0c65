/*
 * Client-side handle for one video-conference room: makeRoom sends a request packet asking the
 * server to create a room, joinRoom registers this object in the client's room map and sends a
 * join request, and leaveRoom or disconnectRoom undo that registration and stop audio routing.
 * Both entry points require a connected client and bring up audio routing first. Stream operations
 * need mediaSession to be present and post their work as tasks to that session's handler rather
 * than running on the caller's thread. Each instance also builds an audio-focus listener that
 * re-applies the speakerphone state when focus returns.
 */
package com.milatro.conference;

import android.media.AudioManager;

import com.milatro.MilatroClient;
import com.milatro.common.CallAudioManager;
import com.milatro.common.CommonState;
import com.milatro.common.EventRequests;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;

public class MilatroRoom {

    /**
     * Every public operation that touches the client throws MilatroException when this is null.
     */
    private MilatroClient client;
    public MilatroRoomListener roomListener;
    /**
     * Zero means no room id has been set; joinRoom refuses to run with it.
     */
    public int roomId;
    public String roomToken;
    /**
     * A null password is treated as empty, and an empty one is left out of the make-room packet.
     */
    public String password;
    public AudioManager.OnAudioFocusChangeListener audioFocusListener;
    public RoomMediaSession mediaSession;
    boolean connected;
    public CallAudioManager audioManager;

    public MilatroRoom(MilatroClient client) {
        this.client = client;
    }

    public MilatroRoom(MilatroClient client, int roomId) {
        this.client = client;
        this.roomId = roomId;
    }

    public int getId() {
        return roomId;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setRoomListener(MilatroRoomListener roomListener) {
        this.roomListener = roomListener;
    }

    /**
     * A null client throws, while a disconnected client is reported through the listener with
     * error code 5 and returns before any audio or request work.
     */
    public void makeRoom() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (!client.isConnected()) {
            if (roomListener != null) {
                roomListener.onRoomError(this, new MilatroError(5, "MilatroClient is not connected."));
            }
            return;
        }
        // The audio manager is created and started once, then reused by later makeRoom or joinRoom
        // calls until the room is left.
        if (audioManager == null) {
            audioManager = CallAudioManager.create(client.context, true);
            audioManager.start(new CallAudioManager.AudioManagerEvents() {
            }, audioFocusListener);
        }

        // The counter increment, map registration and packet build share CommonState.lock, which
        // MilatroStream also uses for its ids, so stream ids and request ids come from one
        // sequence; if the counter is 7, this room is stored under 8 and sends requestId 8.
        synchronized (CommonState.lock) {
            CommonState.lastRequestId++;
            MilatroClient.getRoomRequests().put(CommonState.lastRequestId, this);

            String roomPassword = password == null ? "" : password;

            long requestId = CommonState.lastRequestId;

            Packet packet = new Packet(MessageType.VIDEO_CONFERENCE_MAKE_ROOM);
            packet.putValue("requestId", requestId);
            packet.putValue("roomType", 1);
            if (roomPassword.length() > 0) {
                packet.putValue("roomPassword", roomPassword);
            }

            // Without a packet sender nothing is sent, but this room stays registered under the
            // new request id.
            if (client.packetSender != null) {
                client.packetSender.send(packet);
            }
        }
    }


    /**
     * Same null and connection checks as makeRoom, so a disconnected client with roomId 0 gets the
     * listener error rather than the missing-id exception.
     */
    public void joinRoom() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (!client.isConnected()) {
            if (roomListener != null) {
                roomListener.onRoomError(this, new MilatroError(5, "MilatroClient is not connected."));
            }
            return;
        }
        if (roomId == 0) {
            throw new MilatroException("Room id missing.");
        }
        if (audioManager == null) {
            audioManager = CallAudioManager.create(client.context, true);
            audioManager.start(new CallAudioManager.AudioManagerEvents() {
            }, audioFocusListener);
        }
        // The room is registered under roomId before the join request goes out.
        client.rooms.put(roomId, this);
        EventRequests.joinRoomRequest(client, roomId, password == null ? "" : password);
    }

    /**
     * Tears down the same audio and registration state as leaveRoom, but media cleanup runs as a
     * ResetTask on the session's handler instead of on the caller's thread.
     */
    public void disconnectRoom() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        // This flag lives on the client, not on the room.
        client.roomConnected = false;
        client.rooms.remove(roomId);
        if (mediaSession != null) {
            RoomMediaSession session = mediaSession;
            session.handler.post(new ResetTask(session));
        }
    }

    /**
     * Unlike disconnectRoom, the media session is disconnected directly on the calling thread.
     */
    public void leaveRoom() {
        if (client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        client.roomConnected = false;
        client.rooms.remove(roomId);
        if (mediaSession != null) {
            mediaSession.disconnect(false);
        }
    }

    /**
     * The room reference is attached to the stream before the checks, so it stays set even when
     * this throws.
     */
    public void publish(MilatroStream stream) {
        stream.room = this;
        if (mediaSession == null) {
            throw new MilatroException("Room has not created.");
        }
        if (!stream.local) {
            throw new MilatroException("Can not publish a remote stream.");
        }
        // The session is read once so the posted task targets the session present at call time.
        RoomMediaSession session = mediaSession;
        session.handler.post(new PublishTask(session, stream));
    }

    /**
     * Does not touch stream.room, unlike publish and subscribe.
     */
    public void unpublish(MilatroStream stream) {
        if (mediaSession == null) {
            throw new MilatroException("Room has not created.");
        }
        RoomMediaSession session = mediaSession;
        session.handler.post(new UnpublishTask(session, stream));
    }

    public void unsubscribe(MilatroStream stream) {
        if (mediaSession == null) {
            throw new MilatroException("Room has not created.");
        }
        RoomMediaSession session = mediaSession;
        session.handler.post(new UnsubscribeTask(session, stream));
    }

    /**
     * No local-stream check here, so both local and remote streams are accepted.
     */
    public void subscribe(MilatroStream stream) {
        stream.room = this;
        if (mediaSession == null) {
            throw new MilatroException("Room has not created.");
        }
        RoomMediaSession session = mediaSession;
        session.handler.post(new SubscribeTask(session, stream));
    }

    /**
     * Silently ignored before makeRoom or joinRoom has created the audio manager, and after
     * leaving.
     */
    public void setSpeakerphoneOn(boolean isOn) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(isOn);
        }
    }

    {
        // Re-applies the speakerphone setting whenever audio focus is gained.
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(final int focusChange) {
                // Only the four gain cases act; loss and any other focus changes fall through with
                // no effect.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        audioManager.setSpeakerphoneOn(audioManager.speakerphoneOn);
                        break;

                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        audioManager.setSpeakerphoneOn(audioManager.speakerphoneOn);
                        break;

                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        audioManager.setSpeakerphoneOn(audioManager.speakerphoneOn);
                        break;

                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                        audioManager.setSpeakerphoneOn(audioManager.speakerphoneOn);
                        break;
                }
            }
        };
    }
}
