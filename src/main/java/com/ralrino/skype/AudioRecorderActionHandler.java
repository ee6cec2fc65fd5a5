package com.ralrino.skype;

import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.media.MediaProcessor;

import java.nio.ShortBuffer;
import java.text.MessageFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;

/**
 * Saves the stream processor's mix as an MP3 beside the recording's file path. The stream
 * processor starts it (handle), hands it the mix (save) and waits for its files (finish).
 */
public class AudioRecorderActionHandler implements RecorderActionHandler {

    private static final Logger LOGGER = Logger.getLogger(AudioRecorderActionHandler.class);

    /**
     * Put after the last samples: the coder closes the file when it takes it.
     */
    private static final short[] END = new short[0];

    private final String filePath;
    protected final StreamProcessor streamProcessor;
    protected final Recorder recorder;
    private final BlockingQueue<short[]> samples = new LinkedBlockingQueue<short[]>();
    private Thread coder;

    public AudioRecorderActionHandler(String filePath, StreamProcessor streamProcessor, Recorder recorder) {
        this.filePath = filePath;
        this.streamProcessor = streamProcessor;
        this.recorder = recorder;
    }

    /**
     * Starts the MP3 coder.
     */
    @Override
    public void handle() {
        coder = new Thread(this::encode, Constant.MP3_THREAD_NAME);
        coder.start();
    }

    /**
     * Takes the next part of the mix.
     */
    protected void save(short[] mix) {
        samples.add(mix);
    }

    /**
     * Returns once the files are written.
     */
    protected void finish() throws InterruptedException {
        samples.add(END);
        coder.join();
    }

    /**
     * Reports a failed recording to the stream processor.
     */
    protected void fail(Throwable cause) {
        streamProcessor.fail(cause);
    }

    private void encode() {
        final String path = FileHelper.changeExtension(filePath, Constant.AUDIO_FILE_EXTENSION);
        try (FFmpegFrameRecorder mp3 = new FFmpegFrameRecorder(path, 1)) {
            mp3.setFormat("mp3");
            mp3.setAudioCodec(avcodec.AV_CODEC_ID_MP3);
            mp3.setSampleRate(StreamProcessor.SAMPLE_RATE);
            mp3.start();
            for (short[] mix = samples.take(); mix != END; mix = samples.take()) {
                mp3.recordSamples(StreamProcessor.SAMPLE_RATE, 1, ShortBuffer.wrap(mix));
            }
            LOGGER.info(MessageFormat.format("Saved {0}", path));
        } catch (Exception exception) {
            fail(exception);
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public MediaProcessor getMediaProcessor() {
        return MediaProcessor.getInstance(streamProcessor, recorder);
    }
}
