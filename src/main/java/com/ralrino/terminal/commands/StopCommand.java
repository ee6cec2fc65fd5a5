/*
 * Stops the recorder, resets the shared context and then asks for a status report. It refuses with
 * an error when neither started nor recording is set.
 */
package com.ralrino.terminal.commands;

import com.ralrino.terminal.Context;

/**
 * Stops the running recording
 */
public class StopCommand extends Command {

    public StopCommand(Context context) {
        super(context);
    }

    public void execute() {
        if (!context.started && !context.recording) {
            sayError(NOT_ALLOWED);
            return;
        }
        context.recorder.stop();
        context.started = false;
        context.recording = false;
        // Re-arms AutoStartCommand, which clears this flag once it has fired.
        context.availableAutostart = true;

        sayOk(STOPPED_RECORDING);
        context.commandsProcessor.process(STATUS);
    }
}
