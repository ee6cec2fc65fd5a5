package com.ralrino.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TerminalTest {

    /**
     * The ready answer; the error answers; once answering, the terminal no longer watches the status file, so
     * it ends on close() only by noticing the lost front end (close() fails otherwise).
     */
    @Test
    public void handshakeErrorsAndEndOnClose() throws Exception {
        try (TerminalProcess tp = new TerminalProcess(false)) {
            assertEquals("[ok]: ready accept", tp.ready.getString("message"));
            assertTrue(tp.ready.getInt(Context.PORT) >= 7000);
            assertFalse(tp.ready.getBoolean("start-on-startup"));
            assertFalse(tp.ready.getBoolean("minimize-on-startup"));
            tp.send("foo");
            tp.await("[error]: unknown command!");
            tp.send("stop");
            tp.await("[error]: not allowed!");
            File records = new File(tp.root, "records");
            records.createNewFile(); // a file where the records folder goes: no record file can be made
            tp.send("start");
            tp.await("[error]: #error.folder");
            records.delete();
            tp.send("start");
            tp.await("[ok]: started recording!");
        }
    }

    /** The status file vanishing before anyone connects ends the terminal. */
    @Test
    public void endsWithoutStatusFile() throws Exception {
        File root = Files.createTempDirectory("terminal").toFile();
        File status = new File(root, "status");
        Process process = TerminalProcess.launch(root, status, false);
        try {
            new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            status.delete();
            assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        } finally {
            process.destroyForcibly();
        }
    }

    /** The optRecordVideo setting makes the next start record video (.mp4); the licence is no setting. */
    @Test
    public void settingRecordVideo() throws Exception {
        try (TerminalProcess tp = new TerminalProcess(true)) {
            tp.state("profile=alice", "user.bob=Bob", "call.1=bob");
            tp.send("skype {\"action\":\"connect\"}");
            tp.await("[ok] skype");
            tp.await("[ok]: started call");
            tp.send("setting {\"key\":\"license\",\"value\":\"PRO\"}");
            tp.await("[error]: unknown setting license");
            tp.send("setting {\"key\":\"optRecordVideo\",\"value\":\"true\"}");
            tp.send("start");
            tp.await("[ok]: started recording!");
            assertTrue(new File(tp.root, "records").list()[0].endsWith(".mp4"));
        }
    }
}
