/*
 * Takes screenshots of the conversation window into a snapshot folder tied to a record path, and
 * reports or removes them. process dispatches on the request action and sends one SNAPSHOT_ANSWER
 * response, adding any exception as an error. The first make while nothing is recording opens a
 * snapshot session: it sets context.madeSnapshot, notes the start time and starts the recorder on
 * a new path. save-record is honoured only while that flag is set. It reports the session like a
 * call, then clears the flag and stops the recorder.
 */
package com.ralrino.terminal.commands;

import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.media.MediaProcessor;
import com.ralrino.terminal.Context;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class SnapCommand extends Command {

    /**
     * The conversation window is polled every 100 ms. The check ++tries > TRY_COUNT allows 101
     * sleeps, so make gives up after about ten seconds.
     */
    public static final int TRY_COUNT = 100;

    public static final String MAKE_ACTION = "make";
    
    public static final String GET_FILES_ACTION = "get-files";
    
    public static final String REMOVE_FILES_ACTION = "remove-files";
    
    public static final String SAVE_RECORD_ACTION = "save-record";
    
    public static final String EXISTS_ACTION = "exists";
    
    private static final Logger LOGGER = Logger.getLogger(SnapCommand.class);
    
    /**
     * Start time of the current snapshot session in milliseconds, which save uses for the length
     * and call date.
     */
    private long start;
    
    public SnapCommand(Context context) {
        super(context);
    }

    public void execute() {

    }

    public void process(Request request) {
        final Response response = say(SNAPSHOT_ANSWER);
        final String action = request.getAction();
        try {
            response.addFrom(request, Context.PROCESS_ID, Context.ACTION);
            if (MAKE_ACTION.equals(action)) {
                make(response);
            } else if (GET_FILES_ACTION.equals(action)) {
                findFiles(request, response);
            } else if (SAVE_RECORD_ACTION.equals(action) && context.madeSnapshot) {
                save(response);
            } else if (REMOVE_FILES_ACTION.equals(action)) {
                // Deletes the snapshot folder and the log file derived from the request's file
                // path.
                FileHelper.tryDelete(request.getSnapFolder());
                FileHelper.tryDelete(new File(FileHelper.getLogFilePath(request.getFilePath())));
            } else if (EXISTS_ACTION.equals(action)) {
               response.addFrom(request, Context.ELEMENT_ID)
                   .add(Context.EXISTS, (request.getSnapshots().size() > 0));
            }
        } catch (Exception e) {
            LOGGER.error(e);
            response.addError(e);
        } finally {
            response.send();
        }
    }
    
    private void make(Response response) throws AWTException, IOException {
        final MediaProcessor processor = MediaProcessor.getInstance(context.recorder.getStreamProcessor(), context.recorder);

        int tries = 0;
        LOGGER.debug(processor);
        // If no window is found in time, make returns with no screenshot, and the response carries
        // no error.
        while(!processor.hasConversation()) {
            processor.findConversationWindow();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LOGGER.error(e);
            }
            if (++tries > TRY_COUNT) {
                return;
            }
        }

        // Only a snapshot taken outside a recording, and outside an open session, starts a
        // session. Later snapshots reuse context.filePath, so during a recording they go into the
        // recording's snap folder.
        if (!context.recording && !context.madeSnapshot) {
            context.madeSnapshot = true;
            start = System.currentTimeMillis();
            context.filePath = FileHelper.getRecordFilePath(Constant.SNAPSHOT_FILE_EXTENSION);
            context.recorder.start(context.filePath, false, true);
        }

        final File snapFolder = FileHelper.getSnapFolder(context.filePath);
        LOGGER.debug(snapFolder);
        final File snapFile = new File(snapFolder, System.currentTimeMillis() + Constant.SNAPSHOT_FILE_EXTENSION);
        LOGGER.debug(snapFile);

        Rectangle area = processor.getConversationArea();
        LOGGER.debug(area);

        // A negative x and y together are taken as "no window area", and the whole screen is
        // captured instead.
        if (area.getX() < 0 && area.getY() < 0) {
            area = MediaProcessor.getFullScreen();
            LOGGER.debug(area);
        }

        final Robot robot = new Robot();
        final BufferedImage snapshot = robot.createScreenCapture(area);

        // The folder is created just before the first write, because getSnapFolder only builds the
        // path.
        if (!snapFolder.exists()) {
            snapFolder.mkdirs();
        }
        ImageIO.write(snapshot, Constant.SNAPSHOT_FILE_EXTENSION.replace(".", ""), snapFile);
    }
    
    private void findFiles(Request request, Response response) throws IOException {
        List<String> filePaths = new ArrayList<String>();
        for (File file : request.getSnapshots()) {
            filePaths.add(file.getCanonicalPath());
        }
        response
                .add(Context.FILE_PATHS, filePaths);
    }
    
    private void save(Response response) {
        final String title = FilenameUtils.removeExtension(new File(context.filePath).getName());
        // Elapsed time is truncated to whole seconds, so 95,800 ms gives 95.
        Long length = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - start);
        response
                .add(Context.FILE_PATH, FileHelper.getSnapFolder(context.filePath))
                .add(Context.TITLE, title)
                .add(Context.CALL_LENGTH, length.toString())
                .add(Context.CHAT_MESSAGES, "")
                .add(Context.TYPE, Context.SNAPSHOT_TYPE)
                .add(Context.CALL_PARTICIPANTS, context.recorder.getCallTracker().getParticipants())
                .add(Context.CALL_DATE, start)
                .add(Context.CALL_SOURCE, context.recorder.getCallTracker().getType());
        // StartCommand waits in a loop until this flag clears, so save must clear it.
        context.madeSnapshot = false;
        context.recorder.stop();
    }
}
