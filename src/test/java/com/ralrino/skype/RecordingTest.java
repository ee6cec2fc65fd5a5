/*
 * Drives a terminal process against a client simulated by state lines. record sets up a profile
 * and a call with bob, connects, starts recording, waits about four seconds with a hook in the
 * middle, ends the call and stops, then returns the info answer; VideoRecordingTest uses it too.
 * The tests check the MP3, that status repeats info, and that participants posted over HTTP join
 * the answer.
 */
package com.ralrino.skype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralrino.terminal.TerminalProcess;

import java.net.URL;
import java.util.List;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.json.JSONObject;
import org.junit.Test;

public class RecordingTest {
    /**
     * On their own these lines describe a client with no call; adding call.1=bob makes a call
     * active.
     */
    private static final String[] CLIENT = {"profile=alice", "user.alice=Alice", "user.bob=Bob"};

    /** Records a call of about 4 s from start to stop; during is run in its middle. */
    public static JSONObject record(TerminalProcess tp, Runnable during) throws Exception {
        tp.state(CLIENT[0], CLIENT[1], CLIENT[2], "call.1=bob");
        tp.send("skype {\"action\":\"connect\"}");
        // Recording is only started once the call has been reported.
        tp.await("[ok]: started call");
        // Timing starts just before start, so the measured length spans the recording.
        long begin = System.currentTimeMillis();
        tp.send("start");
        tp.await("[ok]: started recording!");
        Thread.sleep(2000);
        during.run();
        Thread.sleep(2000);
        // Writing the lines without the call entry ends the call, which the terminal reports as
        // stopped call.
        tp.state(CLIENT);
        tp.await("[ok]: stopped call");
        tp.send("stop");
        long length = System.currentTimeMillis() - begin;
        tp.await("[ok]: stopped recording!");
        JSONObject info = tp.await("[ok]: info");
        // callLength must be within 2 of the wall-clock seconds measured here; for example, 4.3 s
        // measured accepts anything from 2.3 to 6.3.
        assertEquals(length / 1000.0, info.getLong("callLength"), 2);
        return info;
    }

    /** The call's audio as an MP3. */
    @Test
    public void recordsCallAsMp3() throws Exception {
        try (TerminalProcess tp = new TerminalProcess(true)) {
            String path = record(tp, () -> { }).getString("filePath");
            // [^/]* keeps the match to the last path segment, so the file itself must be named
            // Call ….mp3.
            assertTrue(path, path.matches(".*/Call [^/]*\\.mp3"));
            try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
                grabber.start();
                assertEquals(1, grabber.getAudioChannels());
                assertNotNull(grabber.grabSamples());
            }
        }
    }

    /** Status repeats the info answer. */
    @Test
    public void statusRepeatsInfo() throws Exception {
        try (TerminalProcess tp = new TerminalProcess(true)) {
            JSONObject info = record(tp, () -> { });
            tp.send("status");
            // similar compares JSON values regardless of key order.
            assertTrue(info.similar(tp.await("[ok]: info")));
        }
    }

    /** Participants posted during the call join the info answer. */
    @Test
    public void participantsFromOutside() throws Exception {
        try (TerminalProcess tp = new TerminalProcess(true)) {
            List<Object> participants = record(tp, () -> {
                try {
                    // Opening and closing the stream is enough to send the GET to local port 9876
                    // during the call.
                    new URL("http://127.0.0.1:9876/?participants=x,y").openStream().close();
                } catch (Exception e) {
                    // The Runnable can't throw checked exceptions, so a failure is rethrown as an
                    // AssertionError.
                    throw new AssertionError(e);
                }
            }).getJSONArray("participants").toList();
            assertTrue(participants.toString(), participants.contains("x") && participants.contains("y"));
        }
    }
}
