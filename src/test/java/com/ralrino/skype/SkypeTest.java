/*
 * Drives the skype command and call detection of a terminal process against a client simulated by
 * state lines: a profile, two users and chat c1 with messages 1 and 3 to 12, to which calls and
 * later messages are added. The tests cover connecting, call notices and disconnecting, and
 * automatic recording with chat capture that ends with the call, by hand with stop, or when the
 * state file vanishes.
 */
package com.ralrino.skype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrino.Constant;
import com.ralrino.terminal.TerminalProcess;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class SkypeTest {
    private static final String CONNECT = "skype {\"action\":\"connect\"}";
    /**
     * Message 2 is missing here; the automatic test adds it during the call.
     */
    private static final String[] CLIENT = {"profile=alice", "user.alice=Alice Example", "user.bob=Bob Example",
            "chat.c1=alice,bob", "message.1=c1|bob|Before the call", "message.3=c1|bob|3", "message.4=c1|bob|4",
            "message.5=c1|bob|5", "message.6=c1|bob|6", "message.7=c1|bob|7", "message.8=c1|bob|8", "message.9=c1|bob|9",
            "message.10=c1|bob|10", "message.11=c1|bob|11", "message.12=c1|bob|12"};

    /**
     * Appends extra lines to CLIENT: client("call.17=bob") gives the 15 base lines plus the call,
     * 16 in all.
     */
    private static String[] client(String... more) {
        String[] lines = Arrays.copyOf(CLIENT, CLIENT.length + more.length);
        System.arraycopy(more, 0, lines, CLIENT.length, more.length);
        return lines;
    }

    /** Connect (refused while the client is off), call notices, disconnect. */
    @Test
    public void connectCallsAndDisconnect() throws Exception {
        TerminalProcess tp = new TerminalProcess(true);
        try {
            tp.send(CONNECT);
            // With no state written yet the client is off, so connect answers with an error field.
            assertTrue(tp.await("[ok] skype").has("error"));
            tp.state(client());
            tp.send(CONNECT);
            JSONObject answer = tp.await("[ok] skype");
            assertEquals("alice", answer.getString("skypeId"));
            assertEquals("Alice Example", answer.getString("accountName"));
            tp.state(client("call.17=bob"));
            tp.await("[ok]: started call");
            tp.state(client());
            tp.await("[ok]: stopped call");
            tp.send("skype {\"action\":\"disconnect\"}");
            assertFalse(tp.await("[ok] skype").has("error"));
            // After disconnect a new call must not be reported within 2 s; poll returns null when
            // nothing matches in that time.
            tp.state(client("call.18=bob"));
            assertNull(tp.poll("[ok]: started call", 2000));
        } finally {
            tp.close();
        }
    }

    /** A call records itself with its chat; a hand stop or the client stopping ends a recording. */
    @Test
    public void autoRecordingWithChat() throws Exception {
        TerminalProcess tp = new TerminalProcess(true);
        try {
            // The options are set before the client appears, so the very first call autostarts.
            for (String key : new String[] {"optStartRecording", "optRecordChat", "optSendMsg"}) {
                tp.send("setting {\"key\":\"" + key + "\",\"value\":\"true\"}");
            }
            tp.state(client());
            tp.send(CONNECT);
            tp.await("[ok] skype");
            tp.state(client("call.17=bob"));
            tp.await("[ok]: autostart!");
            tp.await("[ok]: started recording!");
            tp.state(client("call.17=bob", "message.2=c1|bob|Hello")); // late: not among the chat's ten newest
            Thread.sleep(2000); // the call goes on for a moment
            tp.state(client());
            tp.await("[ok]: stopped recording!");
            String messages = tp.await("[ok]: info").getJSONArray("messages").toString();
            // Hello, added during the call, must be captured, and so must the recording notice,
            // while message 1, written before the call, must not.
            assertTrue(messages, messages.contains("Hello") && messages.contains(Constant.CALL_IS_RECORDING)
                    && !messages.contains("Before the call"));

            // A fresh call id must autostart again, since the previous stop re-armed autostart.
            tp.state(client("call.18=bob"));
            tp.await("[ok]: started recording!");
            Thread.sleep(1000);
            tp.send("stop");
            tp.await("[ok]: stopped recording!");
            tp.state(client());
            tp.await("[ok]: stopped call");
            // After a stop by hand, the end of the call must not cause a second stop that would be
            // refused as not allowed.
            assertNull(tp.poll("[error]: not allowed!", 2000));

            tp.state(client("call.19=bob"));
            tp.await("[ok]: started recording!");
            Thread.sleep(1000);
            // Deleting the state file ends the recording and the skype connection, which is
            // answered as a disconnect action before the call is reported stopped.
            tp.state.delete();
            tp.await("[ok]: stopped recording!");
            assertEquals("disconnect", tp.await("[ok] skype").getString("action"));
            tp.await("[ok]: stopped call");
            assertNull(tp.poll("[error]: not allowed!", 2000));
        } finally {
            tp.close();
        }
    }
}
