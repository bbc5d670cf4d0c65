/*
 * Sets up a ChatServer with one project, one API key and two users, connects a client for each,
 * and drives a short chat through the callback API directly. Each callback is bridged to a
 * CountDownLatch that waitFor blocks on. Errors in callbacks are printed rather than thrown, so a
 * missing answer surfaces as waitFor's timeout.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.milatro.MilatroClient;
import com.milatro.MilatroTestRunner;
import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.standin.ChatServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: Robolectric is the Android host, the chat server stand-in is the server.
 * Two users connect with tokens signed here, Alice creates a conversation with Bob and sends him a
 * text and a photo, and Bob's side prints what it receives and its conversation list. Run it with
 * mvn -q test -Dtest=ChatExample
 */
@RunWith(MilatroTestRunner.class)
public class ChatExample {

    /** Waits for the latch while the main looper runs what background tasks post to it. */
    static void waitFor(CountDownLatch latch) throws InterruptedException {
        // 20 s deadline. Each pass runs whatever is queued on the main looper, then sleeps 10 ms
        // so background threads can post more.
        long end = System.currentTimeMillis() + 20000;
        while (latch.getCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (latch.getCount() > 0) {
            // Thrown when the deadline passes with the latch still closed, for example after a
            // printed error.
            throw new IllegalStateException("no answer in time");
        }
    }

    /**
     * Connects one user and blocks until onConnectionConnected fires. The other callbacks are
     * empty or only print.
     */
    static MilatroClient connect(Context context, String userId) throws InterruptedException {
        final CountDownLatch connected = new CountDownLatch(1);
        MilatroClient client = new MilatroClient(context);
        client.serverHost = "localhost";
        client.uploadUrl = "https://localhost:9880/v1/file/upload?uploadType=multipart";
        client.setConnectionListener(new MilatroConnectionListener() {
            public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
                connected.countDown();
            }

            public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
            }

            public void onConnectionError(MilatroClient client, MilatroError error) {
                System.out.println("connection error " + error.getCode() + ": " + error.getMessage());
            }

            public void onRequestNewToken(MilatroClient client) {
            }

            public void onIncomingCall(MilatroCall call) {
            }

            public void onCustomMessage(String from, JSONObject message) {
            }
        });
        // The token is signed with the key and secret that run registers on the server, and that
        // key is bound to project 1.
        client.connect(ChatServer.token("example-key", "example-secret", userId));
        waitFor(connected);
        return client;
    }

    /**
     * The latch counts down only on success. An error is just printed, which leaves the caller's
     * waitFor to time out.
     */
    static StatusListener sent(final CountDownLatch latch) {
        return new StatusListener() {
            public void onSuccess() {
                latch.countDown();
            }

            public void onError(MilatroError error) {
                System.out.println("not sent: " + error.getMessage());
            }

            public void onProgress(int percentage) {
            }
        };
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ChatServer server = new ChatServer();
        // Project 1 is added before the API key that refers to it.
        server.addProject(1);
        server.addApiKey("example-key", "example-secret", 1);
        server.addUser("alice", "Alice", "");
        server.addUser("bob", "Bob", "");
        server.start();
        MilatroClient alice = connect(context, "alice");
        MilatroClient bob = connect(context, "bob");
        try {
            // Three inserts are expected: the two messages alice sends plus the message a new
            // conversation starts with.
            final CountDownLatch received = new CountDownLatch(3);
            // Set before anything is created, so no insert is missed. Only Message inserts count
            // down.
            bob.setChangeEventListenter(change -> {
                if (change.getType() == MilatroChange.Type.INSERT && change.getObject() instanceof Message) {
                    Message message = (Message) change.getObject();
                    System.out.println("Bob received #" + message.getSequence() + " from " + message.getSenderId()
                            + ": " + message.getText() + (message.getFileUrl().isEmpty() ? "" : " " + message.getFileUrl()));
                    received.countDown();
                }
            });

            // A one-element holder, because the anonymous callback cannot assign a local variable.
            final Conversation[] conversation = new Conversation[1];
            final CountDownLatch created = new CountDownLatch(1);
            List<User> participants = new ArrayList<>();
            participants.add(new User("bob"));
            // The overload without options.
            alice.createConversation(participants, new CallbackListener<Conversation>() {
                public void onSuccess(Conversation data) {
                    conversation[0] = data;
                    created.countDown();
                }

                public void onError(MilatroError error) {
                    System.out.println("not created: " + error.getMessage());
                }
            });
            waitFor(created);

            // Both sends share one latch, and waitFor(received) then covers bob's side.
            CountDownLatch delivered = new CountDownLatch(2);
            conversation[0].sendMessage(alice, new Message("Hello Bob, here is the beach."), sent(delivered));
            File picture = new File(context.getCacheDir(), "beach.png");
            ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", picture);
            Message photo = new Message(Message.TYPE_PHOTO);
            photo.setFilePath(picture.getPath());
            conversation[0].sendMessage(alice, photo, sent(delivered));
            waitFor(delivered);
            waitFor(received);

            final CountDownLatch listed = new CountDownLatch(1);
            // Reads bob's local store once everything has arrived, printing each conversation's
            // participant count, last text and unread count.
            bob.getLocalConversations("bob", new CallbackListener<List<Conversation>>() {
                public void onSuccess(List<Conversation> conversations) {
                    for (Conversation conv : conversations) {
                        System.out.println("Bob's conversation " + conv.getId() + " with " + conv.getParticipants().size()
                                + " people, last message: " + conv.getText() + ", unread " + conv.getTotalUnread());
                    }
                    listed.countDown();
                }

                public void onError(MilatroError error) {
                    System.out.println("no list: " + error.getMessage());
                }
            });
            waitFor(listed);
        } finally {
            // Both clients disconnect before the server stops.
            alice.disconnect();
            bob.disconnect();
            server.stop();
        }
    }
}
