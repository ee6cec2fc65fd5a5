/*
 * Reports the last call to the terminal as one INFO response once capture has finished. It returns
 * without any response unless the call tracker says a call was in progress. It then waits for the
 * media processor to stop capturing and reads the recording's duration from file metadata. Finally
 * it sends the path, a timestamped title, the length in seconds, the chat messages, the type, the
 * participants, the start time and the source.
 */
package com.ralrino.terminal.commands;

import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.entities.Message;
import com.ralrino.media.Metadata;
import com.ralrino.terminal.Context;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports info about the last call
 */
public class StatusCommand extends Command {

    private static final Logger LOGGER = Logger.getLogger(StatusCommand.class);

    /**
     * Each file gets up to ten metadata reads, with TIMEOUT of one second between failed attempts.
     */
    private static final int TRY_COUNT = 10;

    private static final long TIMEOUT = TimeUnit.SECONDS.toMillis(1);

    public StatusCommand(Context context) {
        super(context);
    }

    public void execute() {
        if (!context.recorder.getCallTracker().wasInprogress()) {
            return;
        }

        // Checks once per second with no limit, so the response waits until capturing stops.
        while (context.recorder.getStreamProcessor().getSaveDataHandler().getMediaProcessor().isCapturing()) {
            try {
                Thread.sleep(TIMEOUT);
            } catch (InterruptedException e) {
                LOGGER.error(e);
            }
        }

        // The duration is in microseconds, so 125,400,000 gives a length of 125 seconds.
        final Long length = TimeUnit.MICROSECONDS.toSeconds(getDuration());
        List<Message> messages = context.recorder.getCallTracker().getChatMessages();
        List<JSONObject> jsonMessages = new ArrayList<JSONObject>();
        final Date date = context.recorder.getCallTracker().getStartTime();
        String title = MessageFormat.format("Call {0}", Constant.TITLE_TIMESTAMP.format(date));
        
        // Messages that fail to convert are logged and left out of the list.
        for (Message message : messages) {
            try {
                jsonMessages.add(message.toJSON());
            } catch (JSONException e) {
                LOGGER.error(MessageFormat.format("Can''t convert message {0} to JSON", message), e);
            }
        }
        say(INFO)
                .add(Context.FILE_PATH, context.recorder.getFilePath())
                .add(Context.TITLE, title)
                .add(Context.CALL_LENGTH, length.toString())
                .add(Context.CHAT_MESSAGES, jsonMessages)
                .add(Context.TYPE, context.recordVideo ? Context.VIDEO_TYPE : Context.AUDIO_TYPE)
                .add(Context.CALL_PARTICIPANTS, context.recorder.getCallTracker().getParticipants())
                .add(Context.CALL_DATE, date.getTime())
                .add(Context.CALL_SOURCE, context.recorder.getCallTracker().getType())
                .send();
    }

    /**
     * Tries the recording's own path first. If that yields no positive duration, it tries the same
     * name with the audio extension.
     */
    private Long getDuration() {
        final String path = context.recorder.getFilePath();
        final String audioPath = FileHelper.changeExtension(path, Constant.AUDIO_FILE_EXTENSION);
        long duration = getDuration(path);
        if (duration > 0) {
            return duration;
        }
        return getDuration(audioPath);
    }

    /**
     * Any Throwable counts as a failed attempt. After ten failures the method returns 0, which
     * makes the caller try the audio path.
     */
    private Long getDuration(String path) {
        long duration = 0;
        for (int i = 0; i < TRY_COUNT; i++) {
            try {
                duration = new Metadata(path).getDuration();
                break;
            } catch (Throwable e) {
                LOGGER.error(MessageFormat.format("Can''t get duration from file {0}", path), e);
                try {
                    Thread.sleep(TIMEOUT);
                } catch (InterruptedException e1) {
                    LOGGER.error(e1);
                }
            }
        }
        return duration;
    }
}
