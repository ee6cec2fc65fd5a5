/*
 * Checks two things in one test: that ServerSocketsManager hands out each port of Settings.PORTS
 * in order and then refuses, and that a StreamProcessor built on it mixes two written PCM streams
 * into saved samples. An AudioRecorderActionHandler subclass collects the samples passed to save
 * in a list, with handle and finish left empty.
 */
package com.ralrino.skype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ralrino.Settings;
import com.ralrino.conversation.ConversationType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StreamProcessorTest {

    /**
     * Packs each int as a 16-bit little-endian sample, keeping only its low 16 bits, so n samples
     * give 2n bytes.
     */
    private static byte[] pcm(int... samples) {
        ByteBuffer bytes = ByteBuffer.allocate(2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int sample : samples) {
            bytes.putShort((short) sample);
        }
        return bytes.array();
    }

    /** Each call gets its own port until none is left; the streams are summed and clipped; stopping frees the ports. */
    @Test
    public void portsAndMix() throws Exception {
        ServerSocketsManager ports = new ServerSocketsManager();
        for (int port : Settings.PORTS) {
            assertEquals(port, ports.getFreePort());
        }
        assertThrows(IllegalStateException.class, ports::getFreePort);

        StreamProcessor processor = new StreamProcessor(ports);
        List<Short> mix = new ArrayList<Short>();
        processor.setSaveDataHandler(new AudioRecorderActionHandler("x.mp3", processor, null) {
            public void handle() {
            }

            protected void save(short[] samples) {
                for (short sample : samples) {
                    mix.add(sample);
                }
            }

            protected void finish() {
            }
        });
        processor.startProcessor(ConversationType.SKYPE);
        // The last argument is a byte count: three samples give 6 bytes.
        processor.write(1, pcm(20000, 30000, -30000), 6);
        processor.write(2, pcm(-5000, 10000, -10000), 6);
        // Waits 300 ms before stopping, so the written data has time to reach save.
        Thread.sleep(300);
        processor.stopProcessor();
        // Sample by sample: 20000 + -5000 = 15000; 30000 + 10000 = 40000 clips to 32767; -30000 +
        // -10000 = -40000 clips to -32768; the fourth, past the written data, is 0.
        assertEquals(Arrays.asList((short) 15000, (short) 32767, (short) -32768, (short) 0), mix.subList(0, 4));
        // Getting the first port of Settings.PORTS again holds only if stopProcessor released the
        // port.
        assertEquals((int) Settings.PORTS.get(0), ports.getFreePort());
    }
}
