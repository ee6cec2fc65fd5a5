/*
 * Handles the terminal's Skype request by connecting the recorder to the Skype API or
 * disconnecting it, depending on the request action. process sends exactly one SKYPE_ANSWER
 * response from its finally block. That response echoes the process id and action, plus either
 * account details or an error. Unknown actions get only the echo. execute does nothing.
 */
package com.ralrino.terminal.commands;

import com.ralrino.conversation.ConversationType;
import com.ralrino.terminal.Context;
import com.skype.Skype;
import com.skype.SkypeException;
import com.skype.connector.ConnectorException;

import org.apache.log4j.Logger;

/**
 * Skype command
 */
public class SkypeCommand extends Command {

    public static final String CONNECT_ACTION = "connect";

    public static final String DISCONNECT_ACTION = "disconnect";

    private static final Logger LOGGER = Logger.getLogger(SkypeCommand.class);

    public SkypeCommand(Context context) {
        super(context);
    }

    public void execute() {

    }

    public void process(Request request) {
        final Response response = say(SKYPE_ANSWER);
        try {
            final String action = request.getAction();
            response.addFrom(request, Context.PROCESS_ID, Context.ACTION);
            if (CONNECT_ACTION.equals(action)) {
               connect(response);
            } else if (DISCONNECT_ACTION.equals(action)) {
               disconnect();
            }
        } catch (Exception e) {
            response.addError(e);
            LOGGER.error(e);
        } finally {
            response.send();
        }
    }

    /**
     * Works only when the recorder is ready. It then connects, adds the Skype id and the profile's
     * full name, and turns on automatic start in the call detector. Otherwise it adds an error key
     * and connects nothing.
     */
    private void connect(Response response) throws ConnectorException, SkypeException {
        LOGGER.info("Init Skype API");
        if (context.recorder.isReady()) {
            LOGGER.info("Connecting to Skype API");
            context.recorder.connect();
            response.add(Context.SKYPE_ID, context.recorder.getSkypeId()).add(Context.ACCOUNT_NAME, Skype.getProfile().getFullName());
            context.recorder.getSkypeCallDetector().setAutoStart(true);
        } else {
            LOGGER.info("Recorder is not ready");
            response.addError("#error.skype.api");
        }
    }

    /**
     * When a Skype recording is running, stops it, clears the recording flags, reports both
     * stopped messages and runs STATUS. In every case the call detector is then marked as
     * disconnected.
     */
    private void disconnect() {
        if (context.recorder.isStarted(ConversationType.SKYPE)) {
            context.recorder.stop();
            context.started = false;
            context.recording = false;
            context.availableAutostart = true;

            sayOk(STOPPED_RECORDING);
            sayOk(STOPPED_CALL);
            context.commandsProcessor.process(STATUS);
        }
        context.recorder.getSkypeCallDetector().setConnected(false);
    }
}
