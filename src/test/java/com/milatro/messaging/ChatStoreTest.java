package com.milatro.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milatro.MilatroClient;
import com.milatro.MilatroTestRunner;
import com.milatro.Result;
import com.milatro.storage.ChatDatabase;
import com.milatro.storage.ConversationUpdateComparator;
import com.milatro.storage.MessageOrderComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the chat jobs rest on: which column getLocalConversations reads into which field, and
 * the orders the comparators give.
 */
@RunWith(MilatroTestRunner.class)
public class ChatStoreTest {

    @Test
    public void localConversationsReadEveryColumnIntoItsField() throws Exception {
        ChatDatabase db = ChatDatabase.getInstance(RuntimeEnvironment.getApplication());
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
        stored.rowId = (int) db.insertConversation(stored);
        stored.lastTimeNewMsg = 4000;
        db.updateConversation(stored);
        User writer = new User("writer");
        writer.setName("Writer");
        writer.setAvatarUrl("https://img.example/writer.png");
        db.insertUser(writer);
        db.insertParticipant("conv-columns", "writer", 0, 0);

        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        Result<List<Conversation>> result = new Result<>();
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
        Collections.sort(list, new ConversationUpdateComparator(null));
        assertEquals(Arrays.asList("new", "mid", "old"), Arrays.asList(list.get(0).getId(), list.get(1).getId(), list.get(2).getId()));
    }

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
        Collections.sort(list, new MessageOrderComparator(null));
        assertEquals(Arrays.asList("a", "pending", "c"), Arrays.asList(list.get(0).getText(), list.get(1).getText(), list.get(2).getText()));
    }
}
