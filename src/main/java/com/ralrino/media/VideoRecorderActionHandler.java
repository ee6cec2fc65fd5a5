package com.ralrino.media;

import com.ralrino.Constant;
import com.ralrino.Settings;
import com.ralrino.skype.AudioRecorderActionHandler;
import com.ralrino.skype.Recorder;
import com.ralrino.skype.StreamProcessor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ShortBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * Besides the MP3, records the conversation window with the mix as an MP4 (MPEG-4 video, AAC
 * audio) at the file path, Settings.getVideoHeight() pixels tall.
 */
public class VideoRecorderActionHandler extends AudioRecorderActionHandler {

    private static final Logger LOGGER = Logger.getLogger(VideoRecorderActionHandler.class);

    private static final int FRAME_RATE = 10;

    /**
     * Put after the last picture and samples: the coder closes the file when it takes it.
     */
    private static final Object END = new Object();

    private static int captures;

    /**
     * A captured picture, scaled, and when it was taken (System.nanoTime).
     */
    private record Picture(BufferedImage image, long time) {
    }

    /**
     * Pictures and parts of the mix, in the order they come.
     */
    private final BlockingQueue<Object> media = new LinkedBlockingQueue<Object>();
    private Thread capture;
    private Thread coder;
    private long begin;
    private int width;
    private int height;

    public VideoRecorderActionHandler(String filePath, StreamProcessor streamProcessor, Recorder recorder) {
        super(filePath, streamProcessor, recorder);
    }

    /**
     * Starts the MP3 coder, the capture loop and the MP4 coder.
     */
    @Override
    public void handle() {
        super.handle();
        begin = System.nanoTime();
        capture = new Thread(() -> {
            try {
                getMediaProcessor().capture(TimeUnit.SECONDS.toMillis(1) / FRAME_RATE,
                        image -> media.add(new Picture(scale(image), System.nanoTime())));
            } catch (Exception | Error exception) {
                fail(exception);
            }
        }, MessageFormat.format(Constant.VIDEO_CAPTURE_THREAD, String.valueOf(++captures)));
        coder = new Thread(this::encode, Constant.VIDEO_THREAD_NAME);
        capture.start();
        coder.start();
    }

    @Override
    protected void save(short[] mix) {
        super.save(mix);
        media.add(mix);
    }

    /**
     * The capture loop ends as the stream processor stops; then the MP4 is closed.
     */
    @Override
    protected void finish() throws InterruptedException {
        super.finish();
        capture.join();
        media.add(END);
        coder.join();
    }

    /**
     * Scales a picture to the video's size, which the first picture sets: Settings.getVideoHeight()
     * tall, both sides even.
     */
    private BufferedImage scale(BufferedImage image) {
        if (width == 0) {
            height = Settings.getVideoHeight() / 2 * 2;
            width = Math.max(2, Math.round((float) image.getWidth() * height / image.getHeight() / 2) * 2);
        }
        final BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        final Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        return scaled;
    }

    /**
     * Writes the MP4 once the first picture gives its size; the mix that came before it is kept
     * until then. Each picture goes at the time it was taken.
     */
    private void encode() {
        final Java2DFrameConverter converter = new Java2DFrameConverter();
        final List<short[]> pending = new ArrayList<short[]>();
        FFmpegFrameRecorder mp4 = null;
        int frameNumber = -1;
        try {
            for (Object item = media.take(); item != END; item = media.take()) {
                if (item instanceof Picture picture) {
                    if (mp4 == null) {
                        mp4 = start(picture.image());
                        for (short[] mix : pending) {
                            mp4.recordSamples(StreamProcessor.SAMPLE_RATE, 1, ShortBuffer.wrap(mix));
                        }
                    }
                    frameNumber = Math.max(frameNumber + 1,
                            (int) ((picture.time() - begin) * FRAME_RATE / TimeUnit.SECONDS.toNanos(1)));
                    mp4.setFrameNumber(frameNumber);
                    mp4.record(converter.convert(picture.image()));
                } else if (mp4 == null) {
                    pending.add((short[]) item);
                } else {
                    mp4.recordSamples(StreamProcessor.SAMPLE_RATE, 1, ShortBuffer.wrap((short[]) item));
                }
            }
            if (mp4 != null) {
                mp4.close();
                LOGGER.info(MessageFormat.format("Saved {0}", getFilePath()));
            }
        } catch (Exception exception) {
            fail(exception);
        }
    }

    private FFmpegFrameRecorder start(BufferedImage image) throws FFmpegFrameRecorder.Exception {
        final FFmpegFrameRecorder mp4 = new FFmpegFrameRecorder(getFilePath(), image.getWidth(), image.getHeight(), 1);
        mp4.setFormat("mp4");
        mp4.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        mp4.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
        mp4.setFrameRate(FRAME_RATE);
        mp4.setVideoBitrate(800000);
        mp4.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
        mp4.setSampleRate(StreamProcessor.SAMPLE_RATE);
        mp4.start();
        return mp4;
    }
}
