package com.ralrino.skype;

import com.ralrino.Constant;
import com.ralrino.conversation.ConversationType;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Mixes the audio streams of a call (16-bit signed little-endian mono PCM at 16 kHz, one stream
 * per port) and hands the mix to the save-data handler while it runs. The mix follows the clock:
 * every sample time gets a sample, silence where no stream has data, LATENCY behind the streams
 * so that data arriving a little late still joins it.
 */
public class StreamProcessor {

    private static final Logger LOGGER = Logger.getLogger(StreamProcessor.class);

    public static final int SAMPLE_RATE = 16000;

    private static final long LATENCY = TimeUnit.MILLISECONDS.toNanos(200);

    private static final long PERIOD = 20;

    /**
     * Bytes of one port's stream not mixed yet.
     */
    private static class Stream {
        private byte[] data = new byte[SAMPLE_RATE];
        private int length;

        private void append(byte[] bytes, int count) {
            if (length + count > data.length) {
                final byte[] bigger = new byte[2 * (length + count)];
                System.arraycopy(data, 0, bigger, 0, length);
                data = bigger;
            }
            System.arraycopy(bytes, 0, data, length, count);
            length += count;
        }

        /**
         * Adds its next samples to the sum and drops them.
         */
        private void take(int[] sum) {
            final int count = Math.min(sum.length, length / 2);
            for (int i = 0; i < count; i++) {
                sum[i] += (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
            }
            length -= 2 * count;
            System.arraycopy(data, 2 * count, data, 0, length);
        }
    }

    private final ServerSocketsManager serverSocketsManager;
    private final Map<Integer, Stream> streams = new HashMap<Integer, Stream>();
    private AudioRecorderActionHandler saveDataHandler;
    private Runnable errorHandler;
    private volatile boolean started;
    private Thread thread;

    public StreamProcessor(ServerSocketsManager serverSocketsManager) {
        this.serverSocketsManager = serverSocketsManager;
    }

    public void setSaveDataHandler(AudioRecorderActionHandler saveDataHandler) {
        this.saveDataHandler = saveDataHandler;
    }

    public AudioRecorderActionHandler getSaveDataHandler() {
        return saveDataHandler;
    }

    /**
     * The error handler runs, on a thread of its own, when recording fails.
     */
    public void onError(Runnable errorHandler) {
        this.errorHandler = errorHandler;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Starts the save-data handler and the mixing thread.
     */
    public synchronized void startProcessor(ConversationType type) {
        LOGGER.info(MessageFormat.format("Started processing the streams of a {0} conversation", type));
        synchronized (streams) {
            streams.clear();
            started = true;
        }
        saveDataHandler.handle();
        thread = new Thread(this::process, Constant.STREAM_PROCESSOR_THREAD_NAME);
        thread.start();
    }

    /**
     * Ends the mixing, waits until the save-data handler has finished its files and frees the ports.
     */
    public synchronized void stopProcessor() {
        started = false;
        try {
            thread.join();
            saveDataHandler.finish();
        } catch (InterruptedException exception) {
            LOGGER.error(exception);
        }
        serverSocketsManager.freePorts();
        LOGGER.info("Stopped processing the streams");
    }

    /**
     * Takes bytes of the stream on that port; they are dropped while the processor doesn't run.
     */
    void write(int port, byte[] bytes, int length) {
        synchronized (streams) {
            if (!started) {
                return;
            }
            Stream stream = streams.get(port);
            if (stream == null) {
                stream = new Stream();
                streams.put(port, stream);
            }
            stream.append(bytes, length);
        }
    }

    void fail(Throwable cause) {
        LOGGER.error("Recording failed", cause);
        if (errorHandler != null) {
            new Thread(errorHandler).start();
        }
    }

    private void process() {
        final long begin = System.nanoTime();
        long mixed = 0;
        try {
            while (started) {
                Thread.sleep(PERIOD);
                mixed += mix(samplesSince(begin, LATENCY) - mixed);
            }
        } catch (InterruptedException exception) {
            LOGGER.error(exception);
        }
        mix(samplesSince(begin, 0) - mixed);
    }

    private static long samplesSince(long begin, long latency) {
        return (System.nanoTime() - begin - latency) * SAMPLE_RATE / TimeUnit.SECONDS.toNanos(1);
    }

    /**
     * Hands the next count samples of the mix to the handler: the streams' samples summed and
     * clipped to 16 bits.
     */
    private long mix(long count) {
        if (count <= 0) {
            return 0;
        }
        final int[] sum = new int[(int) count];
        synchronized (streams) {
            for (Stream stream : streams.values()) {
                stream.take(sum);
            }
        }
        final short[] mix = new short[sum.length];
        for (int i = 0; i < sum.length; i++) {
            mix[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum[i]));
        }
        saveDataHandler.save(mix);
        return count;
    }
}
