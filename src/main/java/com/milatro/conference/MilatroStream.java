/*
 * Describes one media stream, local or remote, in a room. Local streams get a generated id from
 * the shared request counter, while remote ones are filled from server JSON by updateFrom, and
 * toJson builds a JSON description with fixed media flags. Video-enable and stats requests are
 * posted as tasks to the room's RoomMediaSession handler, mute goes straight to that session, and
 * switchCamera flips the shared capturer and the mirroring of published views. Most controls do
 * nothing until room is set (done by MilatroRoom.publish and subscribe) and that room has a media
 * session.
 */
package com.milatro.conference;

import android.content.Context;

import com.milatro.common.CommonState;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class MilatroStream {
    /**
     * Set to "LOCAL_STREAM_ID" plus the counter for local streams, and replaced by the JSON "id"
     * in updateFrom.
     */
    String id;
    private boolean hasData;
    boolean hasVideo = true;
    private boolean isScreen;
    private boolean hasAudio = true;

    /**
     * updateFrom swaps this object out, and toJson writes keys into it in place, so repeated
     * toJson calls overwrite the same keys.
     */
    JSONObject attributes = new JSONObject();

    public String getId() {
        return id;
    }

    public MilatroRoom getRoom() {
        return room;
    }

    MilatroRoom room;
    public String getUserId() {
        return userId;
    }

    private String customId;

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    String userId;
    long timestamp;
    private Context context;

    public void setStreamListener(MilatroStreamListener listener) {
        this.listener = listener;
    }

    public interface MilatroStreamListener {
        void onStreamMediaAvailable(MilatroStream stream);
    }

    MilatroStreamListener listener;

    /**
     * Each key is read in its own try block, so a missing or wrongly typed key leaves that field
     * unchanged while the rest still update; {"id":"a","video":false} changes only id and
     * hasVideo.
     */
    public final void updateFrom(JSONObject json) {
        try {
            id = json.getString("id");
        } catch (JSONException e) {
        }
        try {
            hasData = json.getBoolean("data");
        } catch (JSONException e) {
        }
        try {
            hasVideo = json.getBoolean("video");
        } catch (JSONException e) {
        }
        try {
            hasAudio = json.getBoolean("audio");
        } catch (JSONException e) {
        }
        try {
            isScreen = json.getBoolean("screen");
        } catch (JSONException e) {
        }
        // If attributes lacks userInfo, attributes is still replaced, but userId and timestamp
        // keep their old values because the exception skips both; a missing timestamp alone gives
        // 0 through optLong.
        try {
            attributes = json.getJSONObject("attributes");
            if (attributes != null) {
                JSONObject userInfo = attributes.getJSONObject("userInfo");
                userId = userInfo.getString("userId");
                timestamp = attributes.optLong("timestamp");
            }
        } catch (JSONException e) {
        }
    }

    /**
     * "state" is added only for a non-null sdp, and data, audio and video are always written as
     * true, independent of hasAudio and hasVideo.
     */
    public final JSONObject toJson(String sdp) {
        JSONObject stream = new JSONObject();
        try {
            if (sdp != null)
                stream.put("state", sdp);
            stream.put("data", true);
            stream.put("audio", true);
            stream.put("video", true);

            if (attributes == null) {
                attributes = new JSONObject();
            }
            // Both name fields carry userId, and timestamp is the current time, refreshed on every
            // call.
            attributes.put("name", userId);
            attributes.put("actualName", userId);
            attributes.put("type", "public");
            attributes.put("timestamp", System.currentTimeMillis());
            attributes.put("userInfo", userInfo);

            stream.put("attributes", attributes);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return stream;
    }

    /**
     * With the counter at 4, the id becomes "LOCAL_STREAM_ID5" and the counter is left at 5.
     */
    public MilatroStream(Context context) {
        synchronized (CommonState.lock) {
            id = "LOCAL_STREAM_ID" + (++CommonState.lastRequestId);
        }
        this.context = context;
        this.local = true;
    }


    /**
     * The config's audio and video flags replace the true defaults.
     */
    public MilatroStream(Context context, MilatroStreamConfig config) {
        synchronized (CommonState.lock) {
            id = "LOCAL_STREAM_ID" + (++CommonState.lastRequestId);
        }
        this.context = context;
        this.local = true;

        this.hasAudio = config.audio;
        this.hasVideo = config.video;
    }


    SurfaceViewRenderer view;

    /**
     * Created once, on the first call, from the stored context; later calls return the same
     * renderer.
     */
    public SurfaceViewRenderer getView() {
        if (view == null) {
            view = new SurfaceViewRenderer(context);
            view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        }
        return view;
    }

    SurfaceViewRenderer renderedView;

    /**
     * Does nothing unless the stream has a room with a media session and at least one video track.
     */
    public void renderView(boolean isShared) {
        if (room != null) {
            RoomMediaSession endpoint = room.mediaSession;
            if (endpoint != null) {
                SurfaceViewRenderer view = getView();
                if (view != null && mediaStream != null && mediaStream.videoTracks.size() > 0) {
                    VideoTrack videoTrack = mediaStream.videoTracks.get(0);
                    // The sink is detached from the previously rendered view and this view is
                    // re-initialized with the session's EGL context, so calling this again moves
                    // rendering without leaving a stale sink.
                    if (renderedView != null) {
                        videoTrack.removeSink(renderedView);
                    }
                    view.release();
                    view.init(endpoint.eglContext, null);

                    // Local previews are mirrored and remote video is not.
                    if (!local) {
                        view.setMirror(false);
                    } else {
                        view.setMirror(true);
                    }
                    // When isShared is true, this surface is placed above another SurfaceView's
                    // surface in the same window.
                    view.setZOrderMediaOverlay(isShared);

                    mediaStream.videoTracks.get(0).addSink(view);
                    renderedView = view;
                }
            }
        }
    }

    /**
     * Set to true only by the two constructors here.
     */
    boolean local;
    MediaStream mediaStream;
    /**
     * Holds one of the StreamState values; starts at INITIAL and reset sets DISCONNECTED.
     */
    int state = StreamState.INITIAL;
    JSONObject userInfo;
    MediaConstraints mediaConstraints;
    public PeerConnection peerConnection = null;
    SessionDescription sessionDescription;
    boolean muted;
    boolean publishedOnce;
    boolean subscribedOnce;
    boolean pending;
    boolean ended;

    /**
     * The flag is stored even without a session, while the session call takes only the flag and no
     * stream.
     */
    public void mute(boolean mute) {
        muted = mute;
        if (room != null) {
            RoomMediaSession endpoint = room.mediaSession;
            if (endpoint != null) {
                endpoint.setAudioMuted(mute);
            }
        }
    }

    /**
     * Dropped silently when there is no room, session or handler; otherwise the change runs on the
     * handler's thread.
     */
    public void enableVideo(boolean enable) {
        if (room != null) {
            RoomMediaSession endpoint = room.mediaSession;
            if (endpoint != null) {
                if (endpoint.handler != null) {
                    endpoint.handler.post(new VideoEnableTask(endpoint, enable));
                }
            }
        }
    }

    /**
     * Acts only when the static capturer, common to all sessions, is a camera capturer; the
     * front-camera flag is toggled and every published view's mirroring is set to match before the
     * camera switch.
     */
    public void switchCamera() {
        if (room != null) {
            RoomMediaSession endpoint = room.mediaSession;
            if (endpoint != null) {
                if (RoomMediaSession.videoCapturer instanceof CameraVideoCapturer) {
                    endpoint.frontCamera = !endpoint.frontCamera;
                    for (String key : endpoint.publishedStreams.keySet()) {
                        SurfaceViewRenderer itemView = endpoint.publishedStreams.get(key).view;
                        if (itemView != null) {
                            itemView.setMirror(endpoint.frontCamera);
                        }
                    }
                    ((CameraVideoCapturer) RoomMediaSession.videoCapturer).switchCamera(null);
                }
            }
        }
    }

    /**
     * Integer state codes, 1 through 7, stored in the state field.
     */
    public static final class StreamState {
        public static final int INITIAL = 1;
        public static final int CONNECTING = 2;
        public static final int CONNECTED = 3;
        public static final int DISCONNECTING = 4;
        public static final int DISCONNECTED = 5;
        public static final int FAILED = 6;
        public static final int CLOSED = 7;
        private static final int[] STATES = new int[]{INITIAL, CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, FAILED, CLOSED};
    }

    /**
     * Clearing mediaStream makes renderView a no-op until a new media stream is set.
     */
    public final void reset() {
        state = StreamState.DISCONNECTED;
        mediaStream = null;
    }

    /**
     * The listener is handed to a task on the session's handler; nothing happens when the stream
     * has no room or session.
     */
    public void getStats(MilatroStreamStatsListener listener) {
        if (room != null) {
            RoomMediaSession endpoint = room.mediaSession;
            if (endpoint != null) {
                endpoint.handler.post(new StreamStatsTask(endpoint, this, listener));
            }
        }
    }

    public static class MilatroStreamStats {
        public double timeStamp;
        public int packetsLost;
        public int bytesReceived;
        public int packetsReceived;
    }

    public interface MilatroStreamStatsListener {
        void onCallStats(MilatroStreamStats stats);
    }
}
