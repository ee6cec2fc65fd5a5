/*
 * Holds the string keys that name fields in requests, responses and backend replies, the type and
 * upload values those fields are compared with, and mutable recording state. One instance is built
 * around a Processor. Its public flags and references are read and written directly by any code
 * that holds the instance.
 */
package com.ralrino.terminal;

import com.ralrino.skype.Recorder;

public class Context {
	/**
	 * Keys like this one name fields. Response.add and Response.addFrom take them to set or copy a
	 * field, and the Evernote token reply is checked for TOKEN and STORE_URL.
	 */
	public static final String ACTION = "action";
	public static final String ACCOUNT_NAME = "accountName";
	public static final String CALL_ID = "callId";
	public static final String CALL_IDS = "callIds";
	public static final String CALL_LENGTH = "callLength";
	public static final String CALL_PARTICIPANTS = "participants";
	/**
	 * CHAT_MESSAGES and MESSAGES below hold the same text, so either constant addresses the same
	 * field.
	 */
	public static final String CHAT_MESSAGES = "messages";
	public static final String CALL_DATE = "recorded";
	public static final String CALL_SOURCE = "source";
	public static final String PROCESS_ID = "processId";
	public static final String FILE_URL = "fileURL";
	public static final String FILE_PATH = "filePath";
	public static final String FILE_PATHS = "filePaths";
	public static final String COMMENT = "comment";
	public static final String TYPE = "type";
	public static final String TITLE = "title";
	public static final String TOKEN = "token";
	public static final String STORE_URL = "storeUrl";
	public static final String NOTEBOOK = "notebook";
	public static final String NOTEBOOKS = "notebooks";
	public static final String TAGS = "tags";
	/**
	 * These are values of the request type rather than keys; EmailCommand compares the type with
	 * SNAPSHOT_TYPE to decide where the email file is written.
	 */
	public static final String AUDIO_TYPE = "Audio";
	public static final String VIDEO_TYPE = "Video";
	public static final String SNAPSHOT_TYPE = "Snapshot";
	/**
	 * The four values after UPLOAD are entries looked for in a request's upload list; EmailCommand
	 * checks that list for CHAT_UPLOAD and SNAPSHOTS_UPLOAD.
	 */
	public static final String UPLOAD = "upload";
	public static final String AUDIO_UPLOAD = "audio";
	public static final String VIDEO_UPLOAD = "video";
	public static final String SNAPSHOTS_UPLOAD = "snapshots";
	public static final String CHAT_UPLOAD = "chat";
	public static final String AFTER_CONNECT = "afterConnect";
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String URL = "url";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String IS_VALID = "isValid";
	public static final String SKYPE_ID = "skypeId";
	public static final String EXISTS = "exists";
	public static final String ELEMENT_ID = "elementId";
	public static final String USERNAME = "userName";
	public static final String DURATION = "duration";
	public static final String EDITOR_EMBED_SUBTITLES = "embed";
	public static final String EDITOR_TITLES = "titles";
	public static final String EDITOR_AUDIO_FILE = "audioFile";
	public static final String EDITOR_VIDEO_FILE = "videoFile";
	public static final String EDITOR_PARTS = "parts";
	public static final String MESSAGES = "messages";
	public static final String TRIAL = "trial";
	public static final String PAY = "pay";
	public static final String EMAIL = "email";
	public static final String FIRST_NAME = "firstName";
	public static final String LAST_NAME = "lastName";
	public static final String USER_ID = "userId";
	/**
	 * Terminal sends the port it actually bound under this key in its ready message, which may
	 * differ from the port it was asked to start from.
	 */
	public static final String PORT = "port";
	public static final String SHOW_DIALOG = "showDialog";
	public static final String IS_CONNECTED = "isConnected";
	public static final String LANGUAGE = "language";
	// general state
	public String filePath;
	/**
	 * These are plain public flags with fixed starting values; only availableAutostart starts
	 * true, and nothing in this class keeps them consistent with each other.
	 */
	public boolean recordVideo = false;
	public boolean started = false;
	public boolean recording = false;
	public boolean playing = false;
	public boolean availableAutostart = true;
	public boolean madeSnapshot = false;
	
	/**
	 * The constructor does not set this, so it stays null until code holding the Context assigns
	 * it.
	 */
	public Recorder recorder;
	public Processor commandsProcessor;

	/**
	 * Only the processor is required; every other field keeps its declared default.
	 */
	public Context (Processor commandsProcessor) {
		this.commandsProcessor = commandsProcessor;
	}
}
