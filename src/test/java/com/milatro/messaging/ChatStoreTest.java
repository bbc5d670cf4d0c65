/*
 * Works on ChatDatabase and the comparators directly, with no server connection: rows are
 * inserted, then read back or sorted through client and comparator calls. The conversation test
 * writes part of the row by insert and part by update. The sorting tests trace each comparator's
 * order and its ties. The last test feeds one incoming message packet to MessageReceivedHandler
 * and waits for the stored conversation to change.
 */
package com.milatro.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milatro.MilatroClient;
import com.milatro.MilatroTestRunner;
import com.milatro.Result;
import com.milatro.chat.handlers.MessageReceivedHandler;
import com.milatro.packet.MessageType;
import com.milatro.packet.Packet;
import com.milatro.storage.ChatDatabase;
import com.milatro.storage.ChatRequestUpdateComparator;
import com.milatro.storage.ConversationUpdateComparator;
import com.milatro.storage.MessageOrderComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the chat jobs rest on: which column getLocalConversations reads into which field, the
 * orders the comparators give, and what an incoming message changes in its conversation.
 */
@RunWith(MilatroTestRunner.class)
public class ChatStoreTest {

    @Test
    public void localConversationsReadEveryColumnIntoItsField() throws Exception {
        ChatDatabase db = ChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Every field gets its own value, so any column read into the wrong field fails an
        // assertion.
        Conversation stored = new Conversation();
        stored.localId = "local-7";
        stored.conversationId = "conv-columns";
        stored.name = "Columns";
        stored.group = true;
        stored.distinct = true;
        stored.clientId = "reader";
        stored.updateAt = 5000;
        stored.lastMessageText = "see you";
        stored.lastMsgSender = "writer";
        stored.lastMsgType = Message.TYPE_LOCATION;
        stored.totalUnread = 4;
        stored.creator = "writer";
        stored.flags = 1;
        stored.state = Conversation.STATE_LEFT;
        stored.lastSequence = 17;
        // The row id from the insert goes back into the object, so the update below targets the
        // same row.
        stored.rowId = (int) db.insertConversation(stored);
        // lastTimeNewMsg is set only after the insert, so reading back 4000 shows that
        // updateConversation writes it.
        stored.lastTimeNewMsg = 4000;
        db.updateConversation(stored);
        User writer = new User("writer");
        writer.setName("Writer");
        writer.setAvatarUrl("https://img.example/writer.png");
        db.insertUser(writer);
        db.insertParticipant("conv-columns", "writer", 0, 0);

        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        Result<List<Conversation>> result = new Result<>();
        // Conversations are read for client id reader, the value stored above.
        client.getLocalConversations("reader", result);
        Conversation read = result.get().get(0);
        assertEquals(stored.rowId, read.rowId);
        assertEquals("local-7", read.getLocalId());
        assertEquals("conv-columns", read.getId());
        assertEquals("Columns", read.getName());
        assertTrue(read.isGroup() && read.isDistinct());
        assertEquals("reader", read.getClientId());
        assertEquals(5000, read.getUpdateAt());
        assertEquals("see you", read.getText());
        assertEquals("writer", read.getLastMsgSender());
        assertEquals(Message.TYPE_LOCATION, read.getLastMsgType());
        assertEquals(4, read.getTotalUnread());
        assertEquals("writer", read.getCreator());
        assertEquals(4000, read.getLastTimeNewMsg());
        assertEquals(1, read.flags);
        assertEquals(Conversation.STATE_LEFT, read.getState());
        assertEquals(17, read.lastSequence);
        // The participant's name and avatar come from the user row inserted above.
        User participant = read.getParticipants().get(0);
        assertEquals("writer", participant.getUserId());
        assertEquals("Writer", participant.getName());
        assertEquals("https://img.example/writer.png", participant.getAvatarUrl());
    }

    static Conversation updatedAt(String id, long updateAt) {
        Conversation conversation = new Conversation();
        conversation.conversationId = id;
        conversation.updateAt = updateAt;
        return conversation;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void conversationsSortNewestUpdateFirst() {
        List<Conversation> list = new ArrayList<>(Arrays.asList(updatedAt("old", 10), updatedAt("new", 30), updatedAt("mid", 20)));
        // Starting from old(10), new(30), mid(20), sorting by descending updateAt gives new, mid,
        // old.
        Collections.sort(list, new ConversationUpdateComparator(null));
        assertEquals(Arrays.asList("new", "mid", "old"), Arrays.asList(list.get(0).getId(), list.get(1).getId(), list.get(2).getId()));
    }

    /**
     * createdAt is the server's time for the message and sendTime the local one; the tests use a
     * createdAt of 0 for a message the server has not timed.
     */
    static Message message(String text, long createdAt, long sendTime) {
        Message message = new Message(text);
        message.setCreatedAt(createdAt);
        message.sendTime = sendTime;
        return message;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void messagesSortOldestFirstBySendTimeUntilTheServerTimesThem() {
        // a message the server has not timed yet sorts by its local send time
        List<Message> list = new ArrayList<>(Arrays.asList(message("c", 300, 1), message("pending", 0, 250), message("a", 100, 900)));
        // a has createdAt 100; pending has createdAt 0, so its sendTime of 250 counts; c has
        // createdAt 300. Ascending order is a, pending, c, and the send times of a and c (900 and
        // 1) play no part.
        Collections.sort(list, new MessageOrderComparator(null));
        assertEquals(Arrays.asList("a", "pending", "c"), Arrays.asList(list.get(0).getText(), list.get(1).getText(), list.get(2).getText()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void equalTimesCompareEqual() {
        List<Message> list = new ArrayList<>(Arrays.asList(message("first", 100, 0), message("second", 100, 0)));
        // Equal createdAt values compare as 0, and Collections.sort is stable, so first stays
        // ahead of second.
        Collections.sort(list, new MessageOrderComparator(null));
        assertEquals("first", list.get(0).getText());
        // Equal update times also compare as 0 in both update comparators.
        assertEquals(0, new ConversationUpdateComparator(null).compare(updatedAt("a", 20), updatedAt("b", 20)));
        ChatRequest request = new ChatRequest();
        request.setUpdatedAt(20);
        assertEquals(0, new ChatRequestUpdateComparator(null).compare(request, request));
    }

    @Test
    public void aMessageWithoutAConversationNameKeepsTheStoredName() throws Exception {
        ChatDatabase db = ChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        Conversation team = new Conversation();
        team.conversationId = "conv-team";
        team.clientId = "reader";
        team.name = "Team";
        db.insertConversation(team);
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        // The client is given the user id reader, the client id the conversation was stored under.
        client.userId = "reader";
        // The packet carries the sender, conversation, message id, time, sequence, type and
        // content, but no conversation name.
        Packet packet = new Packet(MessageType.CHAT_MESSAGE_FROM_SERVER);
        packet.putValue("from", "member");
        packet.putValue("convId", "conv-team");
        packet.putValue("msgId", "msg-1");
        packet.putValue("createdTime", 5000);
        packet.putValue("seq", 1);
        packet.putValue("type", Message.TYPE_TEXT);
        packet.putValue("message", new JSONObject().put("content", "hi"));
        new MessageReceivedHandler().handle(client, packet);
        // Polls until the stored text becomes hi, and only then checks that the stored name was
        // kept.
        Result.waitUntil(() -> "hi".equals(db.getConversation("conv-team", "reader").getText()));
        assertEquals("Team", db.getConversation("conv-team", "reader").getName());
    }
}
