/*
 * Base for the command handlers: each one holds the shared Context and either runs synchronously
 * through execute() or, given a Request, runs process on a new thread for each call. Its string
 * constants are the command names and the answer, error and system message texts. encode and
 * decode define the wire form of text, URL-encoding followed by Base64, and the say helpers wrap
 * text in a Response.
 */
package com.ralrino.terminal.commands;

import com.ralrino.terminal.Context;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

// this class provides base for all commands
public abstract class Command {	
	// DSL for system commands
	public static final String START = "start";
	public static final String STOP = "stop";
	public static final String STATUS = "status";
	public static final String VIDEO = "video";
	public static final String AUDIO ="audio";
	public static final String EXIT = "exit";
	public static final String EVERNOTE = "evernote";
	public static final String DROPBOX = "dropbox";
	public static final String SETTING_COMMAND = "setting";
	public static final String AUTO_START_COMMAND = "auto_start";
	public static final String EMAIL = "email";
	public static final String FACEBOOK = "facebook";
	public static final String HANGOUTS = "hangouts";
	public static final String SKYPE = "skype";
	public static final String YOUTUBE = "youtube";
	public static final String LICENSE = "license";
	public static final String SNAPSHOT = "snapshot";
	public static final String DELETE = "delete";
	public static final String EDITOR = "editor";
	// answers
	public static final String EVERNOTE_ANSWER = "[ok]: evernote";
	public static final String DROPBOX_ANSWER = "[ok]: dropbox";
	public static final String EMAIL_ANSWER = "[ok]: email";
	public static final String FACEBOOK_ANSWER = "[ok] facebook";
	public static final String HANGOUTS_ANSWER = "[ok] hangouts";
	public static final String SKYPE_ANSWER = "[ok] skype";
	public static final String YOUTUBE_ANSWER = "[ok] youtube";
	public static final String LICENSE_ANSWER = "[ok]: license";
	public static final String SNAPSHOT_ANSWER = "[ok]: snapshot";
	public static final String EDITOR_ANSWER = "[ok]: editor";
	public static final String STARTED_CALL = "[ok]: started call";
	public static final String STOPPED_CALL = "[ok]: stopped call";
	// OK command
	public static final String START_AUTO = "[ok]: autostart!";
	public static final String STARTED_RECORDING = "[ok]: started recording!";
	public static final String STOPPED_RECORDING = "[ok]: stopped recording!";
	public static final String BYE = "[ok]: bye!";
	public static final String INFO = "[ok]: info";
	public static final String READY_ACCEPT = "[ok]: ready accept";
	// error
	public static final String NOT_ALLOWED = "not allowed!";
	public static final String UNKNOWN_COMMAND = "unknown command!";
	// system
	public static final String VIDEO_CRASHED = "video crashed";
	public static final String RATIO_CHANGED = "ratio changed";
	private static final Logger LOGGER = Logger.getLogger(Command.class);
	/**
	 * Shared with any other command built on the same Context, so state one command sets is
	 * visible to the others.
	 */
	protected Context context;

	public Context getContext(){
		return context;
	}
	
	public Command(Context context) {
		this.context = context;
	}
	
	// executing command that will not be spawned into another thread
	public abstract void execute();
		
	// executes command in a separate thread
	public void execute(final Request request) {
		// Each call starts its own thread and returns at once, so several requests can run process
		// at the same time. Results reach the client only through what process sends.
		Thread executor = new Thread() {
			public void run() {
				process(request);
			}
		};
		
		executor.start();
	}
	
	/**
	 * Does nothing by default; subclasses that are run with a Request override it.
	 */
	protected void process(Request request) {};
	
	/**
	 * Spaces become %20 instead of '+', and then the text is Base64-encoded with line breaks
	 * removed so the result stays on one line, which the line-based reader in Terminal needs. For
	 * example, "a b" becomes "a+b", then "a%20b", then its Base64 form. If a step throws, the
	 * value from the last completed step is returned.
	 */
	public static String encode(String string) {
		String encoded = string;
		
		try { 
			encoded = URLEncoder.encode(encoded, "utf-8").replace("+", "%20");
			encoded = Base64.encodeBase64String(encoded.getBytes()).replaceAll("\n", "");
		} catch (Exception e) {
			LOGGER.error("Encoding error", e);
		}
		
		return encoded;
	}
	
	/**
	 * Undoes encode in reverse order: Base64 first, then URL-decoding. If a step throws, the error
	 * is logged and the value from the last completed step is returned.
	 */
	public static String decode(String string) {
		String decoded = string;
		
		try { 
			decoded = new String(Base64.decodeBase64(decoded));
			decoded = URLDecoder.decode(decoded, "utf-8");
		} catch (Exception e) {
			LOGGER.error("Decoding error", e);
		}
		
		return decoded;
	}
	
	/**
	 * Builds the Response without sending it, so callers can add fields first.
	 */
	protected Response say(String message) {
		return new Response(message);
	}
	
	protected void sayOk(String comment) {
		say(comment).send();
	}
	
	/**
	 * Prefixes "[error]: " to the comment and sends it at once.
	 */
	protected void sayError(String comment) {
		say("[error]: " + comment).send();
	}
	
	protected boolean isReachable(String host) {
		try {
			URL url = new URL("http://" + host);
			URLConnection connection = url.openConnection();
			connection.getContent();
		} catch (Exception e) {
			LOGGER.error("URL is not reachable", e);
			return false;
		} 
		
		return true;
	}
}
