/*
 * Tests the chat client's conversation and message calls end to end, with two clients, alice and
 * bob, connected through ChatServerRule before each test. Each asynchronous call gets a Result as
 * its callback and the test blocks on it: answer returns the value and error returns the failure.
 * Each client's Changes collects the inserts and updates from that side, so a test waits for bob's
 * copy of something alice did instead of sleeping. ChatDatabase is read directly to check what
 * each side has stored.
 */
package com.milatro.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.milatro.Changes;
import com.milatro.ChatServerRule;
import com.milatro.MilatroClient;
import com.milatro.Result;
import com.milatro.StandInTest;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.storage.ChatDatabase;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import javax.imageio.ImageIO;

public class ChatTest extends StandInTest {
    MilatroClient alice;
    MilatroClient bob;
    /**
     * Each client's change events, read through await. JUnit creates a new test instance for every
     * test, so each test starts with empty ones.
     */
    Changes aliceChanges = new Changes();
    Changes bobChanges = new Changes();

    @Before
    public void connect() throws Exception {
        alice = ChatServerRule.connect("alice", aliceChanges);
        bob = ChatServerRule.connect("bob", bobChanges);
    }

    static List<User> users(String... ids) {
        List<User> users = new ArrayList<>();
        for (String id : ids) {
            users.add(new User(id));
        }
        return users;
    }

    /**
     * Creates a conversation from client with the given user ids and blocks until the server
     * answers. Null options are accepted, as the first test shows.
     */
    Conversation create(MilatroClient client, ConversationOptions options, String... others) throws Exception {
        Result<Conversation> created = new Result<>();
        client.createConversation(users(others), options, created);
        return created.get();
    }

    /**
     * Writes an all-black PNG of the given size into the app cache, which makes a photo's ratio
     * known in advance: 640 by 320 gives 2.0.
     */
    static File image(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * Writes text into the app cache as UTF-8, so the file length is the byte count: "%PDF-1.4
     * report" gives the 15 asserted later.
     */
    static File file(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static ConversationOptions options(String name, boolean group, boolean distinct) {
        ConversationOptions options = new ConversationOptions();
        options.setName(name);
        options.setGroup(group);
        options.setDistinct(distinct);
        return options;
    }

    /**
     * Returns the ids sorted and with duplicates removed, so a comparison ignores participant
     * order: bob then alice gives [alice, bob].
     */
    static List<String> ids(List<User> users) {
        Set<String> ids = new TreeSet<>();
        for (User user : users) {
            ids.add(user.getUserId());
        }
        return new ArrayList<>(ids);
    }

    static List<String> texts(List<Message> messages) {
        List<String> texts = new ArrayList<>();
        for (Message message : messages) {
            texts.add(message.getText());
        }
        return texts;
    }

    /**
     * Waits until changes reports the insert of a conversation with conv's id and returns that
     * inserted copy, which is the other side's view of it.
     */
    Conversation conversationOf(Changes changes, Conversation conv) throws Exception {
        return changes.await(MilatroChange.Type.INSERT, Conversation.class, c -> conv.getId().equals(c.getId()));
    }

    /**
     * Sends and blocks until the send succeeds. Returns the same message object, whose local id
     * the stored helper then uses.
     */
    Message send(MilatroClient client, Conversation conv, Message message) throws Exception {
        Result<Void> sent = new Result<>();
        conv.sendMessage(client, message, sent);
        sent.get();
        return message;
    }

    /** The sent message as the sender's store holds it, once it has the server's id. */
    static Message stored(MilatroClient client, Message sent) throws Exception {
        ChatDatabase db = ChatDatabase.getInstance(client.context);
        // The row is looked up by local id (true) and polled until the server's id has been
        // written into it. Only then can a deletion name the message by server id.
        Result.waitUntil(() -> db.getMessage(sent.getLocalId(), client.getUserId(), true).getId() != null);
        return db.getMessage(sent.getLocalId(), client.getUserId(), true);
    }

    /**
     * Matches bob's copy by conversation id and text. Media messages are matched by the text the
     * send gives them, such as Photo or the file name.
     */
    Message received(Changes changes, Conversation conv, String text) throws Exception {
        return changes.await(MilatroChange.Type.INSERT, Message.class,
                m -> conv.getId().equals(m.getConversationId()) && text.equals(m.getText()));
    }

    <T> T answer(Consumer<Result<T>> call) throws Exception {
        Result<T> result = new Result<>();
        call.accept(result);
        return result.get();
    }

    /**
     * Same as answer but returns the reported error. Calls whose listener is typed pass cast(r).
     */
    MilatroError error(Consumer<Result<Object>> call) throws Exception {
        Result<Object> result = new Result<>();
        call.accept(result);
        return result.error();
    }

    @Test
    public void createsConversationsWithAndWithoutOptions() throws Exception {
        // With null options the conversation is one-to-one, and its participants include the
        // creator.
        Conversation plain = create(alice, null, "bob");
        assertEquals(Arrays.asList("alice", "bob"), ids(plain.getParticipants()));
        assertFalse(plain.isGroup());
        assertEquals(plain.getId(), conversationOf(bobChanges, plain).getId());

        Conversation team = create(alice, options("Team", true, true), "bob", "carol");
        assertEquals("Team", team.getName());
        assertTrue(team.isGroup());
        Conversation bobsTeam = conversationOf(bobChanges, team);
        assertEquals("Team", bobsTeam.getName());
        assertTrue(bobsTeam.isGroup());
        // A group created with distinct set returns the existing conversation when given the same
        // name and the same participants in a different order.
        assertEquals(team.getId(), create(alice, options("Team", true, true), "carol", "bob").getId());

        // This client was never connected, so creating fails with code -1.
        MilatroClient offline = new MilatroClient(RuntimeEnvironment.getApplication());
        assertEquals(-1, error(r -> offline.createConversation(users("bob"), null, cast(r))).getCode());
    }

    @SuppressWarnings("unchecked")
    static <T> CallbackListener<T> cast(Result<Object> result) {
        return (CallbackListener<T>) (CallbackListener<?>) result;
    }

    @Test
    public void listsConversationsNewestFirst() throws Exception {
        Conversation first = create(alice, null, "bob");
        Conversation second = create(alice, null, "carol");
        // A message in the older conversation makes it the newest, so first must now list before
        // second.
        send(alice, first, new Message("bump"));

        List<Conversation> local = answer(r -> alice.getLocalConversations("alice", r));
        assertEquals(first.getId(), local.get(0).getId());
        assertEquals(second.getId(), local.get(1).getId());
        for (int i = 1; i < local.size(); i++) {
            assertTrue(local.get(i - 1).getUpdateAt() >= local.get(i).getUpdateAt());
        }
        assertEquals(Arrays.asList("alice", "bob"), ids(local.get(0).getParticipants()));

        List<Conversation> last = answer(r -> alice.getLastConversations(2, r));
        assertEquals(Arrays.asList(first.getId(), second.getId()), Arrays.asList(last.get(0).getId(), last.get(1).getId()));
        // Strictly after second's update time, so second itself is left out and only first, which
        // was bumped later, remains.
        List<Conversation> after = answer(r -> alice.getConversationsAfter(last.get(1).getUpdateAt(), 10, r));
        assertEquals(1, after.size());
        assertEquals(first.getId(), after.get(0).getId());
        // Strictly before first's time, with limit 1, so the nearest older conversation is
        // returned: second.
        List<Conversation> before = answer(r -> alice.getConversationsBefore(last.get(0).getUpdateAt(), 1, r));
        assertEquals(second.getId(), before.get(0).getId());

        assertEquals(first.getId(), answer((Result<Conversation> r) -> alice.getConversation(first.getId(), r)).getId());
        // Waits for bob's insert first, so the delete below removes a row that exists and the
        // fetch has to bring it back from the server.
        conversationOf(bobChanges, first);
        ChatDatabase.getInstance(bob.context).deleteConversation(first.getId(), "bob");
        Conversation fetched = answer((Result<Conversation> r) -> bob.getConversation(first.getId(), r));
        assertEquals("bump", fetched.getText());
        // The server fetch also writes the conversation back into bob's store.
        assertNotNull(ChatDatabase.getInstance(bob.context).getConversation(first.getId(), "bob"));

        assertEquals("User id is null.", error(r -> alice.getLocalConversations(null, cast(r))).getMessage());
        // Only an error callback is required here; no code or message is checked.
        error(r -> alice.getConversation("conv-unknown", cast(r)));
    }

    @Test
    public void sendsEveryKindOfMessage() throws Exception {
        Conversation conv = create(alice, null, "bob");
        Message text = new Message("hello");
        Message location = new Message(Message.TYPE_LOCATION);
        location.setLatitude(21.03);
        location.setLongitude(105.85);
        Message contact = new Message(Message.TYPE_CONTACT);
        contact.setContact("BEGIN:VCARD FN:Carol END:VCARD");
        Message photo = new Message(Message.TYPE_PHOTO);
        photo.setFilePath(image("photo.png", 640, 320).getPath());
        File movie = file("movie.mp4", "a movie");
        // what the device's decoder would tell of the movie: its size, length and middle frame
        ShadowMediaMetadataRetriever.addMetadata(movie.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "80");
        ShadowMediaMetadataRetriever.addMetadata(movie.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "60");
        ShadowMediaMetadataRetriever.addMetadata(movie.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        // 6000000 µs is 6 s, half of the 12000 ms duration, which places the frame at the middle.
        // Its 80 by 60 size matches the width and height keys.
        ShadowMediaMetadataRetriever.addFrame(movie.getPath(), 6000000, Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888));
        Message video = new Message(Message.TYPE_VIDEO);
        video.setFilePath(movie.getPath());
        video.setDuration(12);
        Message audio = new Message(Message.TYPE_AUDIO);
        audio.setFilePath(file("voice.m4a", "a voice").getPath());
        audio.setDuration(3);
        Message document = new Message(Message.TYPE_FILE);
        document.setFilePath(file("report.pdf", "%PDF-1.4 report").getPath());
        List<Message> all = Arrays.asList(text, location, contact, photo, video, audio, document);
        for (Message message : all) {
            Result<Void> sent = new Result<>();
            conv.sendMessage(alice, message, sent);
            sent.get();
            // Messages with a file end with progress 100, while text-only ones keep -1.
            assertEquals(message.getFilePath() == null ? -1 : 100, sent.progress);
        }

        // Sequence 1 belongs to the message a new conversation starts with, so the seven messages
        // sent here expect 2 through 8, in send order.
        long seq = 1;
        Map<Integer, Message> got = new HashMap<>();
        for (Message message : all) {
            // getText is read after the send, which has given each media message a text of its
            // own.
            Message bobs = received(bobChanges, conv, message.getText());
            assertEquals(message.getType(), bobs.getType());
            assertEquals(++seq, bobs.getSequence());
            assertEquals("alice", bobs.getSenderId());
            assertEquals(Message.State.DELIVERED, bobs.getState());
            // Keyed by type, and each type was sent once, so nothing is overwritten. The copy is
            // reread from bob's store by server id (false).
            got.put(bobs.getType(), ChatDatabase.getInstance(bob.context).getMessage(bobs.getId(), "bob", false));
        }
        assertEquals(105.85, got.get(Message.TYPE_LOCATION).getLongitude(), 0);
        assertEquals("BEGIN:VCARD FN:Carol END:VCARD", got.get(Message.TYPE_CONTACT).getContact());
        // 640 by 320 pixels gives a ratio of 2.0.
        assertEquals(2.0f, got.get(Message.TYPE_PHOTO).getImageRatio(), 0.01f);
        assertTrue(got.get(Message.TYPE_PHOTO).getFileUrl().startsWith("https://localhost:9880/files/"));
        assertTrue(got.get(Message.TYPE_PHOTO).getThumbnailUrl().startsWith("https://localhost:9880/files/"));
        assertTrue(got.get(Message.TYPE_VIDEO).getThumbnailUrl().endsWith(".jpeg"));
        assertEquals(3, got.get(Message.TYPE_AUDIO).getDuration());
        assertEquals("report.pdf", got.get(Message.TYPE_FILE).getFileName());
        assertEquals(15, got.get(Message.TYPE_FILE).getFileLength());

        // A conversation the server does not know, built by hand, so the server refuses the send.
        Conversation unknown = new Conversation();
        unknown.conversationId = "conv-unknown";
        unknown.clientId = "alice";
        Result<Void> refused = new Result<>();
        unknown.sendMessage(alice, new Message("lost"), refused);
        assertEquals("Failed to send a message", refused.error().getMessage());
    }

    @Test
    public void sendsUndecodableMediaAndReportsFailedTransfers() throws Exception {
        Conversation conv = create(alice, null, "bob");
        Message photo = new Message(Message.TYPE_PHOTO);
        // Neither file decodes as media, yet each send must still upload it, and bob's copy must
        // carry a file URL.
        photo.setFilePath(file("scan.png", "not an image").getPath());
        Message video = new Message(Message.TYPE_VIDEO);
        video.setFilePath(file("clip.mp4", "no frames").getPath());
        for (Message message : Arrays.asList(photo, video)) {
            send(alice, conv, message);
            Message bobs = received(bobChanges, conv, message.getText());
            assertTrue(ChatDatabase.getInstance(bob.context).getMessage(bobs.getId(), "bob", false)
                    .getFileUrl().startsWith("https://localhost:9880/files/"));
        }

        // From here uploads go to an address the test expects to fail, so the next send fails at
        // upload.
        alice.uploadUrl = "https://localhost:1/upload";
        Message document = new Message(Message.TYPE_FILE);
        document.setFilePath(file("lost.pdf", "%PDF-1.4 lost").getPath());
        Result<Void> upload = new Result<>();
        conv.sendMessage(alice, document, upload);
        assertEquals("Failed to upload the file", upload.error().getMessage());

        Message gone = new Message(Message.TYPE_FILE);
        // A download from the same kind of address fails and leaves the message without a local
        // path.
        gone.fileUrl = "https://localhost:1/files/gone.pdf";
        Result<Void> download = new Result<>();
        bob.downloadAttachment(bob.context, gone, download);
        assertEquals("Failed to download the file", download.error().getMessage());
        assertNull(gone.getFilePath());
    }

    @Test
    public void reportsDeliveryAndReading() throws Exception {
        Conversation conv = create(alice, null, "bob");
        Message first = send(alice, conv, new Message("one"));
        Message second = send(alice, conv, new Message("two"));
        // Waits until alice's copy of "two" turns DELIVERED.
        aliceChanges.await(MilatroChange.Type.UPDATE, Message.class,
                m -> second.getLocalId().equals(m.getLocalId()) && m.getState() == Message.State.DELIVERED);
        Message bobsSecond = received(bobChanges, conv, "two");
        // The 3 unread messages are the conversation's first message plus "one" and "two".
        assertEquals(3, ChatDatabase.getInstance(bob.context).getConversation(conv.getId(), "bob").getTotalUnread());

        // Only the second message is marked read.
        answer((Result<Void> r) -> bobsSecond.markAsRead(bob, r));
        aliceChanges.await(MilatroChange.Type.UPDATE, Message.class,
                m -> second.getLocalId().equals(m.getLocalId()) && m.getState() == Message.State.READ);
        // Yet alice's earlier message is READ as well, so marking one message read also covers the
        // ones before it.
        assertEquals(Message.State.READ, ChatDatabase.getInstance(alice.context).getMessage(first.getLocalId(), "alice", true).getState());
        // The unread count reaches 0 only after a delay, hence the polling.
        Result.waitUntil(() -> ChatDatabase.getInstance(bob.context).getConversation(conv.getId(), "bob").getTotalUnread() == 0);

        // A message that was never sent cannot be marked read and fails with code -1.
        assertEquals(-1, error(r -> new Message("unsent").markAsRead(bob, r)).getCode());
    }

    @Test
    public void loadsHistory() throws Exception {
        Conversation conv = create(alice, null, "bob");
        // m1, m2 and m3 take sequences 2, 3 and 4, after the conversation's first message.
        for (String text : new String[]{"m1", "m2", "m3"}) {
            send(alice, conv, new Message(text));
        }
        Conversation bobs = conversationOf(bobChanges, conv);
        received(bobChanges, conv, "m3");

        // The newest 3 in alice's store, oldest first, so the first message is cut off.
        List<Message> local = answer(r -> conv.getLocalMessages(alice, 3, r));
        assertEquals(Arrays.asList("m1", "m2", "m3"), texts(local));
        assertEquals(Arrays.asList("m2", "m3"), texts(answer(r -> bobs.getLastMessages(bob, 2, r))));
        // Strictly after sequence 2, so m1 (2) is left out and m2 (3) and m3 (4) remain.
        assertEquals(Arrays.asList("m2", "m3"), texts(answer(r -> bobs.getMessagesAfter(bob, 2, 10, r))));
        // Strictly before sequence 4 with limit 2: the two nearest, m1 and m2, oldest first.
        List<Message> before = answer(r -> bobs.getMessagesBefore(bob, 4, 2, r));
        assertEquals(Arrays.asList("m1", "m2"), texts(before));
        // Read from bob's store through the context alone, with no server call.
        assertEquals("m3", bobs.getLastMessage(bob.context).getText());

        Conversation unknown = new Conversation();
        unknown.conversationId = "conv-unknown";
        assertEquals("Failed to load messages", error(r -> unknown.getLastMessages(alice, 5, cast(r))).getMessage());
    }

    @Test
    public void changesParticipantsAndName() throws Exception {
        Conversation group = create(alice, options("Trip", true, false), "bob");
        conversationOf(bobChanges, group);
        // Added users come back with their names filled in: the id carol returns the name Carol.
        List<User> added = answer(r -> group.addParticipants(alice, users("carol"), r));
        assertEquals("Carol", added.get(0).getName());
        // The add reaches bob as an inserted message with exactly this text.
        received(bobChanges, group, "Alice đã thêm Carol vào cuộc trò chuyện");
        assertTrue(ChatDatabase.getInstance(alice.context).hasParticipant(group.getId(), "carol"));

        List<User> removed = answer(r -> group.removeParticipants(alice, users("carol"), r));
        assertEquals("carol", removed.get(0).getUserId());
        received(bobChanges, group, "Alice đã xóa Carol khỏi cuộc trò chuyện");
        assertFalse(ChatDatabase.getInstance(alice.context).hasParticipant(group.getId(), "carol"));
        // carol has already been removed, so a second removal fails.
        error(r -> group.removeParticipants(alice, users("carol"), cast(r)));

        Conversation stored = ChatDatabase.getInstance(alice.context).getConversation(group.getId(), "alice");
        // Updated through the copy read back from alice's store. The new name must appear in that
        // store and in an UPDATE on bob's side.
        answer((Result<Void> r) -> stored.updateConversation(alice, "Holiday", "https://img.example/trip.png", r));
        assertEquals("Holiday", ChatDatabase.getInstance(alice.context).getConversation(group.getId(), "alice").getName());
        bobChanges.await(MilatroChange.Type.UPDATE, Conversation.class, c -> group.getId().equals(c.getId()) && "Holiday".equals(c.getName()));
    }

    @Test
    public void deletesMessagesAndConversations() throws Exception {
        Conversation conv = create(alice, null, "bob");
        // stored waits for each message's server id, which the id-based deletion below needs.
        Message x = stored(alice, send(alice, conv, new Message("x")));
        Message y = stored(alice, send(alice, conv, new Message("y")));
        Message z = stored(alice, send(alice, conv, new Message("z")));
        Message bobsZ = received(bobChanges, conv, "z");
        Conversation bobs = ChatDatabase.getInstance(bob.context).getConversation(conv.getId(), "bob");

        // Two ways to delete are tested: Message objects on the conversation, and a conversation
        // id plus a JSON array of server ids.
        answer((Result<Void> r) -> conv.deleteMessages(alice, Collections.singletonList(x), r));
        answer((Result<Void> r) -> alice.deleteMessages(conv.getId(), new JSONArray().put(y.getId()), r));
        // Bob held 4 messages (the first one, x, y and z), so waiting for 2 shows that both
        // deletions reached him.
        Result.waitUntil(() -> texts(answer(r -> bobs.getLocalMessages(bob, 10, r))).size() == 2);
        assertEquals(Arrays.asList("alice đã tạo cuộc trò chuyện", "z"), texts(answer(r -> bobs.getLocalMessages(bob, 10, r))));
        // Alice's own store lists only z after the deletions.
        assertEquals(Collections.singletonList("z"), texts(answer(r -> conv.getLocalMessages(alice, 10, r))));
        // Bob cannot delete alice's message, so an error is expected.
        error(r -> bobs.deleteMessages(bob, Collections.singletonList(bobsZ), r));
        answer((Result<Void> r) -> conv.deleteMessages(alice, Collections.singletonList(z), r));
        assertTrue(answer((Result<List<Message>> r) -> conv.getLocalMessages(alice, 10, r)).isEmpty());

        // Deleting removes the conversation from alice's store, both for a one-to-one conversation
        // and for a group.
        answer((Result<Void> r) -> conv.delete(alice, r));
        assertNull(ChatDatabase.getInstance(alice.context).getConversation(conv.getId(), "alice"));
        Conversation group = create(alice, options("Club", true, false), "bob");
        answer((Result<Void> r) -> group.delete(alice, r));
        assertNull(ChatDatabase.getInstance(alice.context).getConversation(group.getId(), "alice"));
    }

    @Test
    public void storesTheUsersItMeets() throws Exception {
        Conversation conv = create(alice, null, "bob");
        Conversation bobs = conversationOf(bobChanges, conv);
        // Wiping bob's store also removes the users he knew.
        bob.clearDb();
        assertNull(bob.getUser("alice"));
        // a new connection of bob's meets alice again, in the history it loads
        bob.disconnect();
        // Reassigns the field so the rest of the test uses the new connection, while bobChanges is
        // reused.
        bob = ChatServerRule.connect("bob", bobChanges);
        // Loading the history is what stores alice again, with the name and avatar the server
        // returns.
        answer((Result<List<Message>> r) -> bobs.getLastMessages(bob, 5, r));
        User known = bob.getUser("alice");
        assertEquals("Alice", known.getName());
        assertEquals("https://img.example/alice.png", known.getAvatarUrl());
        // An id the client has never met stays null.
        assertNull(bob.getUser("nobody"));
    }

    @Test
    public void downloadsAttachmentsAndClearsTheStore() throws Exception {
        Conversation conv = create(alice, null, "bob");
        File picture = image("picture.png", 30, 60);
        Message photo = new Message(Message.TYPE_PHOTO);
        photo.setFilePath(picture.getPath());
        send(alice, conv, photo);
        Message document = new Message(Message.TYPE_FILE);
        document.setFilePath(file("notes.txt", "some notes").getPath());
        send(alice, conv, document);
        // The photo arrives with the text Photo, and the document with its file name.
        Message bobsPhoto = received(bobChanges, conv, "Photo");
        Message bobsNotes = received(bobChanges, conv, "notes.txt");

        for (Message message : Arrays.asList(bobsPhoto, bobsNotes)) {
            Result<Void> downloaded = new Result<>();
            bob.downloadAttachment(bob.context, message, downloaded);
            downloaded.get();
            // Each completed download reports progress 100.
            assertEquals(100, downloaded.progress);
        }
        // The path is read from bob's store, which shows that the download wrote it back there.
        File saved = new File(ChatDatabase.getInstance(bob.context).getMessage(bobsPhoto.getId(), "bob", false).getFilePath());
        assertTrue(saved.getPath().contains("Pictures"));
        // The photo lands under a Pictures directory, byte for byte the same as the file alice
        // sent.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals("some notes", new String(Files.readAllBytes(new File(ChatDatabase.getInstance(bob.context)
                .getMessage(bobsNotes.getId(), "bob", false).getFilePath()).toPath()), StandardCharsets.UTF_8));

        // clearDb empties both the conversations and the known users.
        bob.clearDb();
        assertTrue(answer((Result<List<Conversation>> r) -> bob.getLocalConversations("bob", r)).isEmpty());
        assertNull(bob.getUser("alice"));
    }
}
