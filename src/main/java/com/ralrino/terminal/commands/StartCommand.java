/*
 * Begins recording a call when the terminal asks. It checks the folders and free space, and
 * refuses while a call is started or being recorded. Any open snapshot session is closed first, by
 * running the save-record snapshot action and waiting until madeSnapshot clears. Video or audio is
 * then chosen from the settings for the recorder type, and a new record file is created for the
 * recorder to start on.
 */
package com.ralrino.terminal.commands;

import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.Settings;
import com.ralrino.terminal.Context;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Start of call
 */
public class StartCommand extends Command {
    
    private static final Logger LOGGER = Logger.getLogger(StartCommand.class);

    public StartCommand(Context context) {
        super(context);
    }

    public void execute() {
        // A folder failure is only reported and start goes on, whereas a lack of free space stops
        // here.
        boolean createdDirs = FileHelper.createDirs(Settings.getStoreFolder()) && FileHelper.createDirs(Settings.getLogsFolder());
        if (!createdDirs) {
            sayError("#error.folder");
        }
        if (!FileHelper.hasFreeSpace()) {
            sayError("#error.no.free.space");
            return;
        }

        if (context.started || context.recording) {
            sayError(NOT_ALLOWED);
            return;
        }
        if (context.madeSnapshot) {
            final Map<String, String> request = new HashMap<String, String>();
            request.put(Context.ACTION, SnapCommand.SAVE_RECORD_ACTION);
            context.commandsProcessor.process(SNAPSHOT, request);
            // Sleeps in 100 ms steps with no time limit, returning only once SnapCommand.save
            // clears madeSnapshot.
            while (context.madeSnapshot) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LOGGER.error(e);
                }
            }
        }
        context.started = true;
        context.recordVideo = Settings.getOptRecordVideo(context.recorder.getType());

        LOGGER.info(MessageFormat.format("Started recording with {0}...", context.recordVideo ? "video" : "audio"));

        context.filePath = FileHelper.getRecordFilePath(context.recordVideo ? Constant.VIDEO_FILE_EXTENSION : Constant.AUDIO_FILE_EXTENSION);
        context.recording = true;
        // The recorder starts, and success is reported, only if the file could be created;
        // otherwise the flags are cleared again and the error is reported.
        if (FileHelper.createFile(context.filePath)) {
            context.recorder.start(context.filePath, context.recordVideo);
            sayOk(STARTED_RECORDING);

        } else {
            context.started = false;
            context.recording = false;
            sayError("#error.folder");
        }
    }
}
