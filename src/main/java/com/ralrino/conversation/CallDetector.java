package com.ralrino.conversation;

import com.ralrino.Constant;
import com.ralrino.media.MediaProcessor;
import com.ralrino.skype.Recorder;
import com.ralrino.skype.RecorderActionHandler;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Watches for conversations of one type on a thread of its own and runs the handlers when one
 * begins or ends.
 */
public abstract class CallDetector {
    private static final int POLL_INTERVAL = 100;
    private static final Logger LOGGER = Logger.getLogger(CallDetector.class);

    protected final Recorder recorder;
    private final ConversationType type;
    private volatile boolean conversation;
    private volatile boolean autoStart = true;
    private volatile boolean autoStop;
    private volatile RecorderActionHandler startHandler;
    private volatile RecorderActionHandler startCallHandler;
    private volatile RecorderActionHandler stopHandler;
    private volatile RecorderActionHandler stopCallHandler;

    public CallDetector(Recorder recorder, ConversationType type) {
        this.recorder = recorder;
        this.type = type;
    }

    /**
     * Whether a conversation of this type goes on now; may ask the client or the screen.
     */
    protected abstract boolean detect() throws Exception;

    public ConversationType getType() {
        return type;
    }

    /**
     * The answer of the last poll.
     */
    public boolean hasConversation() {
        return conversation;
    }

    public void setStartHandler(RecorderActionHandler startHandler) {
        this.startHandler = startHandler;
    }

    public void setStartCallHandler(RecorderActionHandler startCallHandler) {
        this.startCallHandler = startCallHandler;
    }

    public void setStopHandler(RecorderActionHandler stopHandler) {
        this.stopHandler = stopHandler;
    }

    public void setStopCallHandler(RecorderActionHandler stopCallHandler) {
        this.stopCallHandler = stopCallHandler;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    /**
     * Starts the polling thread; it asks every 100 ms and lives as long as the process.
     */
    public void start() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                boolean failing = false;
                while (true) {
                    try {
                        poll(detect());
                        failing = false;
                    } catch (Exception | LinkageError e) {
                        // The previous answer stands; a lasting failure is logged once.
                        if (!failing) {
                            LOGGER.error(MessageFormat.format("Can''t detect {0} conversation", type), e);
                        }
                        failing = true;
                    }
                    try {
                        Thread.sleep(POLL_INTERVAL);
                    } catch (InterruptedException e) {
                        LOGGER.error(e);
                    }
                }
            }
        };
        thread.setName(Constant.CALL_DETECTOR_THREAD);
        thread.setDaemon(true);
        thread.start();
    }

    private void poll(boolean found) {
        if (found && !conversation) {
            conversation = true;
            LOGGER.info(MessageFormat.format("{0} conversation began", type));
            handle(startCallHandler);
            if (autoStart) {
                handle(startHandler);
            }
        } else if (!found && conversation) {
            conversation = false;
            LOGGER.info(MessageFormat.format("{0} conversation ended", type));
            handle(stopCallHandler);
            if (autoStop && recorder.isStarted()) {
                handle(stopHandler);
            }
            autoStart = true;
            autoStop = false;
        } else if (found && recorder.isStarted()) {
            autoStop = true;
        }
    }

    private void handle(RecorderActionHandler handler) {
        if (handler != null) {
            handler.handle();
        }
    }

    /**
     * Looks for a conversation window of this type through the shared MediaProcessor, which keeps
     * the window found, so the lookup and the answer are taken together.
     */
    protected boolean hasConversationWindow() {
        MediaProcessor mediaProcessor = MediaProcessor.getInstance(recorder.getStreamProcessor(), recorder);
        synchronized (mediaProcessor) {
            mediaProcessor.findConversationWindow(type);
            return mediaProcessor.hasConversation();
        }
    }
}
