/*
 * Resets a room media session to INITIALIZED: it is marked DISCONNECTED, remote streams are
 * dropped, each subscribed stream is closed, each published peer connection is detached from the
 * shared local media stream and disposed, and the socket is released.
 */
package com.milatro.conference;

final class ResetTask implements Runnable {

    final RoomMediaSession session;

    ResetTask(RoomMediaSession session) {
        this.session = session;
    }

    public void run() {
        session.state = RoomMediaSession.ConnectionState.DISCONNECTED;
        session.remoteStreams.clear();

        MilatroStream stream;
        for (String userId : session.streamsByUser.keySet()) {
            stream = session.streamsByUser.get(userId);
            if (stream != null) {
                session.closeStream(stream);
            }
        }
        session.streamsByUser.clear();

        for (String streamId : session.publishedStreams.keySet()) {
            stream = session.publishedStreams.get(streamId);
            // A published stream whose peer connection is already null is skipped, and nulling it
            // after dispose keeps a later reset from disposing it again.
            if (stream.peerConnection != null) {
                stream.peerConnection.removeStream(RoomMediaSession.mediaStream);
                stream.peerConnection.dispose();
                stream.peerConnection = null;
            }
        }
        session.publishedStreams.clear();

        if (session.socket != null) {
            session.socket.a();
            session.socket = null;
        }

        session.state = RoomMediaSession.ConnectionState.INITIALIZED;
    }
}
