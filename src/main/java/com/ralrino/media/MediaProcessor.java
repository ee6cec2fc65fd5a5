package com.ralrino.media;

import com.ralrino.conversation.ConversationType;
import com.ralrino.skype.Recorder;
import com.ralrino.skype.StreamProcessor;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

/**
 * Finds the conversation window and captures its pictures while the stream processor runs.
 */
public abstract class MediaProcessor {

    private static MediaProcessor instance;

    protected StreamProcessor streamProcessor;
    protected Recorder recorder;

    private volatile boolean capturing;

    protected MediaProcessor(StreamProcessor streamProcessor, Recorder recorder) {
        this.streamProcessor = streamProcessor;
        this.recorder = recorder;
    }

    /**
     * The one media processor, made on the first call.
     */
    public static synchronized MediaProcessor getInstance(StreamProcessor streamProcessor, Recorder recorder) {
        if (instance == null) {
            instance = new MacMediaProcessor(streamProcessor, recorder);
        }
        return instance;
    }

    public static Rectangle getFullScreen() {
        return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    }

    /**
     * Looks for the window of the recorder's conversation type.
     */
    public void findConversationWindow() {
        findConversationWindow(recorder.getType());
    }

    public boolean isCapturing() {
        return capturing;
    }

    /**
     * The capture loop: waits for the conversation (init), then, while the stream processor runs,
     * hands a picture of the conversation area on the screen (the full screen where there is none)
     * to frames every period milliseconds.
     */
    public void capture(long period, Consumer<BufferedImage> frames) throws InterruptedException, AWTException {
        capturing = true;
        try {
            final Robot robot = new Robot();
            init();
            while (streamProcessor.isStarted()) {
                final long next = System.currentTimeMillis() + period;
                final Rectangle screen = getFullScreen();
                final Rectangle area = getConversationArea();
                final Rectangle shown = area == null ? screen : area.intersection(screen);
                frames.accept(robot.createScreenCapture(shown.isEmpty() ? screen : shown));
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            }
        } finally {
            capturingFinished();
            capturing = false;
        }
    }

    public abstract boolean hasConversation();

    public abstract Rectangle getConversationArea();

    protected abstract void init() throws InterruptedException;

    protected abstract void onTopChanged();

    public abstract void capturingFinished();

    public abstract void findConversationWindow(ConversationType conversationType);
}
