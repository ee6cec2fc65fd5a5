package com.ralrino.terminal.commands;

import com.ralrino.Settings;
import com.ralrino.terminal.Context;

/**
 * Starts a recording by itself once per call, with the start-recording option
 */
public class AutoStartCommand extends Command {

    public AutoStartCommand(Context context) {
        super(context);
    }

    public void execute() {
        if (Settings.getOptStartRecording(context.recorder.getType()) && context.availableAutostart
                && !context.started && !context.recording) {
            context.availableAutostart = false;
            sayOk(START_AUTO);
            context.commandsProcessor.process(START);
        }
    }
}
