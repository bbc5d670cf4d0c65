/*
 * Exercises conference rooms end to end between two connected clients, alice and bob, each with
 * its own RoomEvents record. The helpers make, join and publish each start an asynchronous room
 * call and then wait for the word the listener records. Each helper therefore returns only once
 * its room is connected or its stream is published. Tests cover making and joining rooms,
 * passwords and join errors, publishing and subscribing in both directions, and muting, camera and
 * stats control. They also cover republishing after a dropped connection, which stream a late
 * joiner is offered, and the error codes of a failed room server connect.
 */
package com.milatro.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.milatro.Changes;
import com.milatro.ChatServerRule;
import com.milatro.MilatroClient;
import com.milatro.Result;
import com.milatro.StandInTest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.TrackState;

public class RoomTest extends StandInTest {
    Context context;
    MilatroClient alice;
    MilatroClient bob;
    /**
     * Each record serves every room its user makes or joins within a test, so waits name the room
     * id or the user id to pick out the right word.
     */
    RoomEvents aliceRoom = new RoomEvents();
    RoomEvents bobRoom = new RoomEvents();

    @Before
    public void connect() throws Exception {
        context = RuntimeEnvironment.getApplication();
        alice = ChatServerRule.connect("alice", new Changes());
        bob = ChatServerRule.connect("bob", new Changes());
    }

    MilatroRoom make() throws Exception {
        MilatroRoom room = new MilatroRoom(alice);
        room.setRoomListener(aliceRoom);
        room.makeRoom();
        // The room id is assigned asynchronously. Waiting for a non-zero id first lets the
        // connected word below be built with it.
        Result.waitUntil(() -> room.getId() > 0);
        aliceRoom.await("connected:" + room.getId());
        return room;
    }

    MilatroRoom join(int roomId) throws Exception {
        MilatroRoom room = new MilatroRoom(bob, roomId);
        room.setRoomListener(bobRoom);
        room.joinRoom();
        bobRoom.await("connected:" + roomId);
        return room;
    }

    MilatroStream publish(MilatroRoom room, RoomEvents events) throws Exception {
        MilatroStream stream = new MilatroStream(context, new MilatroStreamConfig());
        stream.setStreamListener(events);
        room.publish(stream);
        // published:false marks a first publish, not one repeated after a reconnect.
        events.await("published:false");
        return stream;
    }

    @Test
    public void makesAndJoinsRooms() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        MilatroRoom made = make();
        assertTrue(made.isConnected());
        MilatroRoom joined = join(made.getId());
        assertTrue(joined.isConnected());
        // one teardown at a time: local media is static and shared
        joined.leaveRoom();
        bobRoom.await("disconnected:" + made.getId());
        made.leaveRoom();
        aliceRoom.await("disconnected:" + made.getId());
        // With the last room left, the speakerphone is switched off again.
        assertFalse(audio.isSpeakerphoneOn());
        // one conference at a time: the next room is made once the first is left, here by the same
        // room object, with its audio set up again and a password that a join must bring
        int first = made.getId();
        made.password = "secret";
        made.makeRoom();
        Result.waitUntil(() -> made.getId() != first);
        aliceRoom.await("connected:" + made.getId());
        assertTrue(audio.isSpeakerphoneOn());
        MilatroRoom guest = new MilatroRoom(bob, made.getId());
        guest.setRoomListener(bobRoom);
        guest.joinRoom();
        // A join without the password fails with code 2. The same room object then joins once its
        // password is set.
        bobRoom.await("error:2:Join room failed.");
        guest.password = "secret";
        guest.joinRoom();
        bobRoom.await("connected:" + made.getId());
        guest.leaveRoom();
        bobRoom.await("disconnected:" + made.getId());
        made.leaveRoom();
        aliceRoom.await("disconnected:" + made.getId());

        MilatroRoom unknown = new MilatroRoom(bob, 999);
        unknown.setRoomListener(bobRoom);
        unknown.joinRoom();
        // An unknown room id gives code 1, and making a room from a client that never connected
        // gives code 5.
        bobRoom.await("error:1:Join room failed.");
        MilatroRoom offline = new MilatroRoom(new MilatroClient(context));
        offline.setRoomListener(aliceRoom);
        offline.makeRoom();
        aliceRoom.await("error:5:MilatroClient is not connected.");
        try {
            // Room id 0 is refused at once by an exception, rather than through the listener.
            new MilatroRoom(bob, 0).joinRoom();
            throw new AssertionError("joined room 0");
        } catch (com.milatro.exception.MilatroException expected) {
            assertEquals("Room id missing.", expected.getMessage());
        }
    }

    @Test
    public void publishesSubscribesAndStopsBoth() throws Exception {
        MilatroRoom room = make();
        MilatroStream camera = publish(room, aliceRoom);
        aliceRoom.await("media:alice");
        // the stream now goes by the id the room server gave it
        assertFalse(camera.getId().startsWith("LOCAL_STREAM_ID"));
        assertTrue(room.mediaSession.publishedStreams.containsKey(camera.getId()));

        // bob joins after alice published: her stream is offered to him
        MilatroRoom bobs = join(room.getId());
        // Subscribing needs the offered stream object itself, which RoomEvents kept when the added
        // word arrived.
        MilatroStream hers = bobRoom.addedFrom("alice");
        hers.setStreamListener(bobRoom);
        bobs.subscribe(hers);
        bobRoom.await("subscribed:alice:false");
        bobRoom.await("media:alice");
        // Once media is available, the audio and video tracks together number two.
        assertEquals(2, hers.mediaStream.audioTracks.size() + hers.mediaStream.videoTracks.size());

        // bob publishes too; alice hears of it, subscribes, then unsubscribes
        MilatroStream his = publish(bobs, bobRoom);
        MilatroStream offered = aliceRoom.addedFrom("bob");
        offered.setStreamListener(aliceRoom);
        room.subscribe(offered);
        aliceRoom.await("subscribed:bob:false");
        room.unsubscribe(offered);
        aliceRoom.await("unsubscribed:bob");

        room.unpublish(camera);
        aliceRoom.await("unpublished");
        bobRoom.await("removed:alice");
        bobs.unpublish(his);
        bobRoom.await("unpublished");
        // Bob leaves by disconnectRoom. After alice leaves as well, neither client keeps the room
        // in its rooms map.
        bobs.disconnectRoom();
        room.leaveRoom();
        aliceRoom.await("disconnected:" + room.getId());
        assertFalse(alice.rooms.containsKey(room.getId()));
        assertFalse(bob.rooms.containsKey(room.getId()));
    }

    @Test
    public void controlsAStream() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        MilatroRoom room = make();
        // Making a room turns the speakerphone on.
        assertTrue(audio.isSpeakerphoneOn());
        MilatroStream camera = new MilatroStream(context, new MilatroStreamConfig());
        camera.setStreamListener(aliceRoom);
        // muted before it is published: the flag is applied once the stream is ready
        camera.mute(true);
        room.publish(camera);
        aliceRoom.await("published:false");
        // The tracks are static on RoomMediaSession, so their state is polled there rather than on
        // the stream.
        Result.waitUntil(() -> !TrackState.enabled(RoomMediaSession.audioTrack));
        camera.mute(false);
        Result.waitUntil(() -> TrackState.enabled(RoomMediaSession.audioTrack));
        camera.enableVideo(false);
        Result.waitUntil(() -> !TrackState.enabled(RoomMediaSession.videoTrack));
        camera.enableVideo(true);
        Result.waitUntil(() -> TrackState.enabled(RoomMediaSession.videoTrack));

        camera.renderView(false);
        // After renderView(false), the stream's first video track draws into the view that getView
        // returns.
        assertTrue(TrackState.draws(camera.mediaStream.videoTracks.get(0), camera.getView()));
        boolean front = room.mediaSession.frontCamera;
        camera.switchCamera();
        // switchCamera flips the session's frontCamera flag.
        assertEquals(!front, room.mediaSession.frontCamera);

        // A one-element array lets the callback lambda hand back the stats, which waitUntil then
        // polls for.
        final MilatroStream.MilatroStreamStats[] stats = new MilatroStream.MilatroStreamStats[1];
        camera.getStats(s -> stats[0] = s);
        Result.waitUntil(() -> stats[0] != null);
        assertTrue(stats[0].bytesReceived > 0);

        room.setSpeakerphoneOn(false);
        // setSpeakerphoneOn changes the audio manager at once, with no wait.
        assertFalse(audio.isSpeakerphoneOn());
        room.leaveRoom();
        aliceRoom.await("disconnected:" + room.getId());
    }

    @Test
    public void roomsAreJoinedAndStreamsPublishedAgainAfterAReconnect() throws Exception {
        MilatroRoom room = make();
        publish(room, aliceRoom);
        // After the server drops alice, the stream is published again, and the listener records
        // this as published:true.
        server.dropConnection("alice");
        aliceRoom.await("published:true");
        assertTrue(room.isConnected());
        room.leaveRoom();
        aliceRoom.await("disconnected:" + room.getId());
    }

    @Test
    public void onlyTheNewestStreamOfAUserIsOffered() throws Exception {
        MilatroRoom room = make();
        publish(room, aliceRoom);
        // A short pause keeps the two publishes apart in time, so the second is the newer one.
        Thread.sleep(5);
        MilatroStream newer = publish(room, aliceRoom);
        MilatroRoom bobs = join(room.getId());
        // Bob joins late and is offered only the newer stream; no second added:alice word is left
        // waiting.
        assertEquals(newer.getId(), bobRoom.addedFrom("alice").getId());
        assertFalse(bobRoom.has("added:alice"));
        bobs.disconnectRoom();
        room.leaveRoom();
        aliceRoom.await("disconnected:" + room.getId());
    }

    static String token(String json) {
        // Encodes the JSON text as UTF-8 and then as Base64, the form in which the room token is
        // set here.
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void roomServerFailuresGiveTheirCodes() throws Exception {
        // Each case pairs a token with the error word expected. A host on port 1 gives code 2000,
        // since the room server cannot be reached. A forged token id gives code 3000, since the
        // room connect is refused.
        String[][] cases = {
                {"{\"host\":\"localhost:1\",\"secure\":true}", "error:2000:Connect room server failed."},
                {"{\"host\":\"localhost:9443\",\"secure\":true,\"tokenId\":\"forged\"}", "error:3000:Connect room failed."}};
        for (String[] c : cases) {
            MilatroRoom room = new MilatroRoom(alice, 77);
            room.setRoomListener(aliceRoom);
            room.roomToken = token(c[0]);
            // The session is built and connected by hand, not through makeRoom or joinRoom, so
            // connect uses the token set just above.
            RoomMediaSession session = new RoomMediaSession(alice);
            session.init();
            room.mediaSession = session;
            session.connect(room);
            aliceRoom.await(c[1]);
            // After either failure, the room does not count as connected.
            assertFalse(room.isConnected());
        }
    }
}
