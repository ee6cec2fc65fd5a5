// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/** A call of the state file: in progress while listed there. One object per id (so equal by id). */
public class Call {
    public enum Status { INPROGRESS, FINISHED }

    private static final Logger LOGGER = Logger.getLogger(Call.class);
    private static final int RATE = 16000;
    private final String id;
    private final List<CallStatusChangedListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String participants;
    /** Set when the call leaves the file; ends its audio streams. */
    volatile boolean finished;

    Call(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Status getStatus() throws SkypeException {
        Properties state = Skype.load();
        return state != null && state.containsKey("call." + id) ? Status.INPROGRESS : Status.FINISHED;
    }

    /** The participants listed in the file, or the last ones listed once the call has left it. */
    public List<User> getParticipants() throws SkypeException {
        Properties state = Skype.load();
        if (state != null && state.containsKey("call." + id)) {
            participants = state.getProperty("call." + id);
        }
        return Skype.users(participants);
    }

    public int getParticipantsCount() throws SkypeException {
        return getParticipants().size();
    }

    /** Streams the call's output (a 440 Hz tone) to 127.0.0.1:port. */
    public void setPortOutput(int port) throws SkypeException {
        stream(port, 440);
    }

    /** Streams the microphone (a 660 Hz tone) to 127.0.0.1:port. */
    public void setPortCaptureMic(int port) throws SkypeException {
        stream(port, 660);
    }

    public void addCallStatusChangedListener(CallStatusChangedListener listener) throws SkypeException {
        listeners.add(listener);
    }

    void fireStatus(Status status) {
        Skype.fire(listeners, listener -> listener.statusChanged(status));
    }

    /**
     * Writes 16-bit signed little-endian mono PCM at 16 kHz in real time, 20 ms a chunk, until the
     * call finishes; then closes the socket.
     */
    private void stream(int port, double frequency) {
        Thread thread = new Thread(() -> {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                OutputStream out = socket.getOutputStream();
                byte[] chunk = new byte[RATE / 50 * 2];
                long start = System.nanoTime();
                long sample = 0;
                while (!finished) {
                    for (int i = 0; i < chunk.length; i += 2, sample++) {
                        short value = (short) (8000 * Math.sin(2 * Math.PI * frequency * sample / RATE));
                        chunk[i] = (byte) value;
                        chunk[i + 1] = (byte) (value >> 8);
                    }
                    out.write(chunk);
                    long wait = (start + sample * 1000000000L / RATE - System.nanoTime()) / 1000000;
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                }
            } catch (Exception exception) {
                LOGGER.warn(MessageFormat.format("Audio of call {0} to port {1} ended: {2}", id,
                        String.valueOf(port), exception.toString()));
            }
        }, "skype-audio-" + port);
        thread.setDaemon(true);
        thread.start();
    }
}
