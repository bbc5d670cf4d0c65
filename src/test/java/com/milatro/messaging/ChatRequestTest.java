/*
 * Checks the chat request flow between an agent, alice, and a customer, carol. The customer
 * creates conversations and the server routes them to the agent. The agent's Changes record then
 * receives an INSERT or UPDATE for each request, which request() waits on by conversation id and
 * state. The agent lists, accepts, rejects and ends requests; the states seen are 1 after routing,
 * 2 after accepting, 4 after rejecting and 3 after ending. Two further tests read back a request
 * row written straight into the database, and sort requests by update time.
 */
package com.milatro.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.milatro.Changes;
import com.milatro.ChatServerRule;
import com.milatro.MilatroClient;
import com.milatro.Result;
import com.milatro.StandInTest;
import com.milatro.storage.ChatDatabase;
import com.milatro.storage.ChatRequestUpdateComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ChatRequestTest extends StandInTest {
    static Conversation customerChat(MilatroClient customer) throws Exception {
        // Creates a conversation with no other participants and a null second argument, then
        // blocks until the Result holds it.
        Result<Conversation> created = new Result<>();
        customer.createConversation(new ArrayList<User>(), null, created);
        return created.get();
    }

    static ChatRequest request(Changes changes, MilatroChange.Type type, String convId, int state) throws Exception {
        // Blocks until the change record holds a change of this type for a request with the given
        // conversation id and state.
        return changes.await(type, ChatRequest.class, r -> convId.equals(r.getConversationId()) && r.getState() == state);
    }

    @Test
    public void agentAnswersAndEndsRoutedChats() throws Exception {
        Changes agentChanges = new Changes();
        MilatroClient agent = ChatServerRule.connect("alice", agentChanges);
        MilatroClient customer = ChatServerRule.connect("carol", new Changes());
        String first = customerChat(customer).getId();
        String second = customerChat(customer).getId();

        server.routeToAgent(first, "alice");
        request(agentChanges, MilatroChange.Type.INSERT, first, 1);
        server.routeToAgent(second, "alice");
        request(agentChanges, MilatroChange.Type.INSERT, second, 1);
        // Routing the same conversation again updates its request instead of inserting a second
        // one.
        server.routeToAgent(second, "alice");
        request(agentChanges, MilatroChange.Type.UPDATE, second, 1);

        Result<List<ChatRequest>> open = new Result<>();
        agent.getChatRequests("alice", open);
        List<ChatRequest> requests = open.get();
        // The second conversation was routed last, so its request comes first: requests are listed
        // newest update first.
        assertEquals(Arrays.asList(second, first), Arrays.asList(requests.get(0).getConversationId(), requests.get(1).getConversationId()));
        Set<String> people = new TreeSet<>();
        for (User user : requests.get(1).getParticipants()) {
            people.add(user.getUserId());
        }
        // The request's participants are the agent and the customer.
        assertEquals(new TreeSet<>(Arrays.asList("alice", "carol")), people);
        assertEquals("carol", requests.get(1).getCustomerId());

        Result<Conversation> accepted = new Result<>();
        agent.acceptChatRequest(first, 0, accepted);
        assertEquals(first, accepted.get().getId());
        request(agentChanges, MilatroChange.Type.UPDATE, first, 2);
        // Accepting also stores the conversation in the agent's local database.
        assertNotNull(ChatDatabase.getInstance(agent.context).getConversation(first, "alice"));

        // The reject result is not awaited; the test waits for the state 4 update instead.
        agent.rejectChatRequest(second, 0, new Result<Conversation>());
        request(agentChanges, MilatroChange.Type.UPDATE, second, 4);

        Result<Void> ended = new Result<>();
        agent.endChat(first, ended);
        ended.get();
        request(agentChanges, MilatroChange.Type.UPDATE, first, 3);
        Result<List<ChatRequest>> none = new Result<>();
        agent.getChatRequests("alice", none);
        // With one request ended (state 3) and the other rejected (state 4), none is listed.
        assertTrue(none.get().isEmpty());

        Result<Conversation> notRouted = new Result<>();
        agent.acceptChatRequest(customerChat(customer).getId(), 0, notRouted);
        // Accepting a conversation that was never routed fails with this message.
        assertEquals("No chat request to answer.", notRouted.error().getMessage());
        agent.disconnect();
        customer.disconnect();
    }

    @Test
    public void openRequestsReadEveryColumnIntoItsField() throws Exception {
        ChatDatabase db = ChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Each column gets a value that no other column shares, so a column read into the wrong
        // field fails an assertion.
        ContentValues values = new ContentValues();
        values.put("conversation_id", "conv-request");
        values.put("state", 1);
        values.put("name", "Order 66");
        values.put("created_at", 1000L);
        values.put("updated_at", 2000L);
        values.put("user_id", "agent-7");
        values.put("customer_Id", "buyer");
        long rowId = db.writableDb.insert("chatRequest", null, values);
        User buyer = new User("buyer");
        buyer.setName("Buyer");
        buyer.setAvatarUrl("https://img.example/buyer.png");
        db.insertUser(buyer);
        // The buyer's user row and participant row are what let the read fill in the participants.
        db.insertParticipant("conv-request", "buyer", 0, 0);

        Result<List<ChatRequest>> result = new Result<>();
        // A client that never connected reads straight from the local database.
        new MilatroClient(RuntimeEnvironment.getApplication()).getChatRequests("agent-7", result);
        ChatRequest read = result.get().get(0);
        // The request id is the database row id, as text.
        assertEquals(String.valueOf(rowId), read.getId());
        assertEquals("conv-request", read.getConversationId());
        assertEquals(1, read.getState());
        assertEquals("Order 66", read.getName());
        assertEquals(1000, read.getCreatedAt());
        assertEquals(2000, read.getUpdatedAt());
        assertEquals("agent-7", read.getUserId());
        assertEquals("buyer", read.getCustomerId());
        assertEquals("Buyer", read.getParticipants().get(0).getName());
        assertEquals("https://img.example/buyer.png", read.getParticipants().get(0).getAvatarUrl());
    }

    static ChatRequest updatedAt(String convId, long updatedAt) {
        ChatRequest request = new ChatRequest();
        request.setConversationId(convId);
        request.setUpdatedAt(updatedAt);
        return request;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void requestsSortNewestUpdateFirst() {
        List<ChatRequest> list = new ArrayList<>(Arrays.asList(updatedAt("mid", 20), updatedAt("old", 10), updatedAt("new", 30)));
        // Starting from mid(20), old(10), new(30), sorting by descending updatedAt gives new, mid,
        // old.
        Collections.sort(list, new ChatRequestUpdateComparator(null));
        assertEquals(Arrays.asList("new", "mid", "old"),
                Arrays.asList(list.get(0).getConversationId(), list.get(1).getConversationId(), list.get(2).getConversationId()));
    }
}
