package com.ralrino.terminal;

import com.ralrino.terminal.commands.Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Test helper: runs the terminal as its front end does, a child process on this JVM's classpath,
 * and talks to it over the socket it names. The Skype stand-in's state file lies in the store root.
 */
public class TerminalProcess implements AutoCloseable {
    public final File root;
    public final File state;
    public final File status;
    public final JSONObject ready;
    public final Process process;
    private final Socket socket;
    private final Writer writer;
    private final List<JSONObject> answers = new ArrayList<JSONObject>();

    public TerminalProcess(boolean useSkypeAPI, String... jvmOptions) throws Exception {
        root = Files.createTempDirectory("terminal").toFile();
        state = new File(root, "skype.properties");
        status = new File(root, "status");
        process = launch(root, status, useSkypeAPI, jvmOptions);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        ready = new JSONObject(Command.decode(out.readLine()));
        socket = new Socket("127.0.0.1", ready.getInt(Context.PORT));
        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread() {
            public void run() {
                read();
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Starts the terminal on this JVM's classpath with a new status file in root, as its front end does, and the
     * Skype stand-in's state file in root.
     */
    public static Process launch(File root, File status, boolean useSkypeAPI, String... jvmOptions) throws IOException {
        status.createNewFile();
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djna.library.path=" + System.getProperty("jna.library.path"),
                "-Dskype.state=" + new File(root, "skype.properties").getPath()));
        command.addAll(Arrays.asList(jvmOptions));
        command.addAll(Arrays.asList(Terminal.class.getName(), "7000", root.getPath(), status.getPath(), "240",
                String.valueOf(useSkypeAPI)));
        return new ProcessBuilder(command).redirectError(new File(root, "stderr.log")).start();
    }

    private void read() {
        try {
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder buffer = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                buffer.append((char) c);
                int begin = buffer.indexOf("BEGIN>>"), end = buffer.indexOf("<<END");
                if (begin >= 0 && end > begin) {
                    JSONObject answer = new JSONObject(Command.decode(buffer.substring(begin + 7, end)));
                    synchronized (answers) {
                        answers.add(answer);
                        answers.notifyAll();
                    }
                    buffer.delete(0, end + 5);
                }
            }
        } catch (IOException e) {
            // the terminal has gone
        }
    }

    /** Sends one command line, encoded as the front end does. */
    public void send(String line) throws IOException {
        writer.write(Command.encode(line) + "\n");
        writer.flush();
    }

    /** Takes the first answer with that message that arrives within the time, or null. */
    public JSONObject poll(String message, long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        synchronized (answers) {
            while (true) {
                for (JSONObject answer : answers) {
                    if (message.equals(answer.optString("message"))) {
                        answers.remove(answer);
                        return answer;
                    }
                }
                long left = until - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                answers.wait(left);
            }
        }
    }

    /** Takes the first answer with that message, failing after 30 s. */
    public JSONObject await(String message) throws InterruptedException {
        JSONObject answer = poll(message, TimeUnit.SECONDS.toMillis(30));
        if (answer == null) {
            throw new AssertionError("No answer " + message + "; others: " + answers);
        }
        return answer;
    }

    /** Writes the Skype stand-in's state file at once, one property a line. */
    public void state(String... lines) throws IOException {
        File next = new File(root, "skype.next");
        Files.write(next.toPath(), Arrays.asList(lines));
        Files.move(next.toPath(), state.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Closes the connection as the front end does and waits for the terminal to end. */
    public void close() throws Exception {
        socket.close();
        status.delete();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
            throw new AssertionError("The terminal did not end when its front end closed");
        }
    }
}
