/*
 * Turns front-end lines and internal calls into command runs. process(String) splits a line into a
 * name and optional JSON fields, while the two other process overloads build a request from an
 * action or from a field map, and run looks the name up in the table the constructor fills. Every
 * command shares one Context built with this processor, so a command can issue further commands
 * back through it, as StopCommand does with status. Call notices skip the table and are echoed
 * straight back as responses.
 */
package com.ralrino.terminal;

import com.ralrino.skype.Recorder;
import com.ralrino.terminal.commands.AutoStartCommand;
import com.ralrino.terminal.commands.Command;
import com.ralrino.terminal.commands.EmailCommand;
import com.ralrino.terminal.commands.EvernoteCommand;
import com.ralrino.terminal.commands.Request;
import com.ralrino.terminal.commands.Response;
import com.ralrino.terminal.commands.SettingCommand;
import com.ralrino.terminal.commands.SkypeCommand;
import com.ralrino.terminal.commands.SnapCommand;
import com.ralrino.terminal.commands.StartCommand;
import com.ralrino.terminal.commands.StatusCommand;
import com.ralrino.terminal.commands.StopCommand;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the commands by name: a line is the name alone or the name, one space and the request's JSON fields.
 */
public class Processor {
	private static final Logger LOGGER = Logger.getLogger(Processor.class);
	private final Map<String, Command> commands = new HashMap<String, Command>();

	public Processor(Recorder recorder) {
		// The context is created once and handed to every command, so flags such as started or
		// recording that one command sets are seen by the others.
		Context context = new Context(this);
		context.recorder = recorder;
		commands.put(Command.START, new StartCommand(context));
		commands.put(Command.STOP, new StopCommand(context));
		commands.put(Command.STATUS, new StatusCommand(context));
		commands.put(Command.SNAPSHOT, new SnapCommand(context));
		commands.put(Command.SKYPE, new SkypeCommand(context));
		commands.put(Command.EMAIL, new EmailCommand(context));
		commands.put(Command.EVERNOTE, new EvernoteCommand(context));
		commands.put(Command.AUTO_START_COMMAND, new AutoStartCommand(context));
		commands.put(Command.SETTING_COMMAND, new SettingCommand(context));
	}

	public void process(String line) {
		LOGGER.debug(MessageFormat.format("Process {0}", line));
		// the call notices are answers: they go straight to the front end
		if (Command.STARTED_CALL.equals(line) || Command.STOPPED_CALL.equals(line)) {
			new Response(line).send();
			return;
		}
		// Only the first space splits the line, so spaces inside the JSON survive: for name
		// {"a":"b c"} the fields are {"a":"b c"}. With no space, substringAfter gives an empty
		// string, and the command runs without a request.
		String name = StringUtils.substringBefore(line, " ");
		String fields = StringUtils.substringAfter(line, " ");
		try {
			// Malformed JSON throws JSONException before run is reached, so the line is only
			// logged and no command runs.
			run(name, StringUtils.isBlank(fields) ? null : new Request(new JSONObject(fields)));
		} catch (JSONException e) {
			LOGGER.error(MessageFormat.format("Bad request {0}", line), e);
		}
	}

	public void process(String name, String action) {
		// Shorthand for a request whose only field is the action.
		process(name, Collections.singletonMap(Context.ACTION, action));
	}

	public void process(String name, Map<String, String> fields) {
		// Unlike process(String), this always runs the command with a request, even when the map
		// is empty.
		run(name, new Request(new JSONObject(fields)));
	}

	// a request runs on a thread of its own (Command.execute(Request)), a name alone on this one
	private void run(String name, Request request) {
		Command command = commands.get(name);
		// An unknown name gets an error answer instead of an exception.
		if (command == null) {
			new Response("[error]: " + Command.UNKNOWN_COMMAND).send();
		} else if (request == null) {
			command.execute();
		} else {
			command.execute(request);
		}
	}
}
