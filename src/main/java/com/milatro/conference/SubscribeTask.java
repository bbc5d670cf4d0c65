/*
 * Passes one stream to RoomMediaSession.subscribe on whatever thread runs this Runnable.
 */
package com.milatro.conference;

final class SubscribeTask implements Runnable {

    final RoomMediaSession session;

    final MilatroStream stream;

    SubscribeTask(RoomMediaSession session, MilatroStream stream) {
        this.session = session;
        this.stream = stream;
    }

    public void run() {
        session.subscribe(stream);
    }
}
