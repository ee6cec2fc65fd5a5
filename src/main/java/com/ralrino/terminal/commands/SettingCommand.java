/*
 * Maps a request's key onto one Settings setter and parses the value for it, answering an error
 * for keys it doesn't know. The bare execute does nothing, so a setting line without fields
 * changes no option.
 */
package com.ralrino.terminal.commands;

import com.ralrino.Settings;
import com.ralrino.terminal.Context;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Sets one option of Settings, named by its field: {"key": "optRecordVideo", "value": "true"}
 */
public class SettingCommand extends Command {

    private static final Logger LOGGER = Logger.getLogger(SettingCommand.class);

    public SettingCommand(Context context) {
        super(context);
    }

    public void execute() {

    }

    // on the caller's thread, so the option is in force for the next command
    public void execute(Request request) {
        process(request);
    }

    protected void process(Request request) {
        final String key = request.getKey();
        final String value = request.getValue();
        // Boolean.valueOf is true only for "true" in any case; every other text, null included,
        // gives false, so a value of "yes" or "1" switches an option off.
        final boolean on = Boolean.valueOf(value);
        LOGGER.info(MessageFormat.format("Setting {0} = {1}", key, value));
        // A switch on a String throws NullPointerException if getKey returns null, so such a
        // request fails here rather than reaching the default branch.
        switch (key) {
            case "optStartRecording": Settings.setOptStartRecording(on); break;
            case "optSendMsg": Settings.setOptSendMsg(on); break;
            case "optRecordChat": Settings.setOptRecordChat(on); break;
            case "optRecordVideo": Settings.setOptRecordVideo(on); break;
            case "optSkypeOnTop": Settings.setOptSkypeOnTop(on); break;
            case "optSkypeWindowRatio": Settings.setOptSkypeWindowRatio(on); break;
            case "optUseSkypeAPI": Settings.setOptUseSkypeAPI(on); break;
            case "optRecordFacebook": Settings.setOptRecordFacebook(on); break;
            case "optFacebookStartRecording": Settings.setOptFacebookStartRecording(on); break;
            case "optFacebookRecordVideo": Settings.setOptFacebookRecordVideo(on); break;
            case "optFacebookWindowRatio": Settings.setOptFacebookWindowRatio(on); break;
            case "optRecordHangouts": Settings.setOptRecordHangouts(on); break;
            case "optHangoutsStartRecording": Settings.setOptHangoutsStartRecording(on); break;
            case "optHangoutsRecordVideo": Settings.setOptHangoutsRecordVideo(on); break;
            case "optHangoutsWindowRatio": Settings.setOptHangoutsWindowRatio(on); break;
            // The only key that stores the raw value instead of the parsed boolean.
            case "optHangoutsId": Settings.setOptHangoutsId(value); break;
            case "optRecordViber": Settings.setOptRecordViber(on); break;
            case "optViberStartRecording": Settings.setOptViberStartRecording(on); break;
            case "optViberRecordVideo": Settings.setOptViberRecordVideo(on); break;
            case "optViberWindowRatio": Settings.setOptViberWindowRatio(on); break;
            // The error answer names the key, and no setting changes.
            default: sayError(MessageFormat.format("unknown setting {0}", key));
        }
    }
}
