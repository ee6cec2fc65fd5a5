/*
 * Runs the helper process. It reads five start-up arguments, configures settings and a rolling
 * file log, watches a status file, and then opens a socket on the first free port at or above the
 * requested one. A READY_ACCEPT response carrying the chosen port and the two start-up flags is
 * sent before a single client connection is accepted, and that connection must arrive within five
 * seconds. After connecting, call-detector events and each encoded command line read from the
 * socket both go to the same static Processor. The volatile isConnected flag tells the status-file
 * watcher thread to stop once the connection is up.
 */
package com.ralrino.terminal;

import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.Settings;
import com.ralrino.SystemOS;
import com.ralrino.conversation.CallDetector;
import com.ralrino.conversation.ConversationType;
import com.ralrino.skype.Recorder;
import com.ralrino.skype.RecorderActionHandler;
import com.ralrino.terminal.commands.Command;
import com.ralrino.terminal.commands.Response;
import com.ralrino.terminal.commands.SkypeCommand;
import com.ralrino.tools.MacUtil;
import com.ralrino.tools.RegistryUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.daemon.AvailablePortFinder;
import org.apache.http.impl.conn.Wire;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class Terminal {

	/**
	 * This static state is filled by initTerminal and main; getCommandsProcessor and
	 * getResponseWriter return null before then.
	 */
	private static Recorder recorder;
	private static Processor commandsProcessor;
	/**
	 * Five seconds expressed in milliseconds, used as the accept timeout on the server socket.
	 */
	private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);
	private static Writer responseWriter;
	/**
	 * Volatile so that the watcher thread started by checkParent sees the change made on the main
	 * thread.
	 */
	private static volatile boolean isConnected = false;
	private static final Logger LOGGER = Logger.getLogger(Terminal.class);

	public static Processor getCommandsProcessor() {
		return commandsProcessor;
	}
	
	public static Writer getResponseWriter() {
		return responseWriter;
	}

	/**
	 * Replaces all root appenders with one rolling file capped at Constant.LOGGER_SIZE that keeps
	 * no backups, so a full log is truncated. Non-append mode starts each run with an empty file.
	 * If the appender cannot be created, the exception comes before any logger change, so the
	 * earlier setup stays in place and only stderr reports it.
	 */
	private static void initLogger() {
		String fileName = FileHelper.getSystemLogFilePath();
		File file = new File(fileName);
		Layout layout = new PatternLayout(Constant.LOGGER_PATTERN);
		
		try {
			RollingFileAppender fileAppender = new RollingFileAppender(layout, file.getAbsolutePath(), false);
			fileAppender.setMaxFileSize(Constant.LOGGER_SIZE);
			fileAppender.setMaxBackupIndex(0);
			Logger.getRootLogger().setLevel(Constant.LOGGER_LEVEL);
			// The HTTP client's wire logger is held at WARN so the raw traffic it would record
			// does not fill the capped file.
			Logger.getLogger(Wire.class).setLevel(Level.WARN);
			Logger.getRootLogger().removeAllAppenders();
			Logger.getRootLogger().addAppender(fileAppender);
			
		} catch (IOException e) {
			System.err.print(MessageFormat.format("Can't initialize logger appender for file {0}", fileName));
			e.printStackTrace();
		}
	}

	/**
	 * Creates the recorder and processor and turns every call-detector event into a command string
	 * for the processor, so detector events and socket commands share one processing path. It must
	 * run before the read loop in main uses commandsProcessor.
	 */
	public static void initTerminal() {
		recorder = new Recorder();
		commandsProcessor = new Processor(recorder);
		
		for (CallDetector detector: recorder.getCallDetectors() ) {
			detector.setStartHandler(new RecorderActionHandler() {
				public void handle() {
					commandsProcessor.process(Command.AUTO_START_COMMAND);
				}
			});
			
			detector.setStartCallHandler(new RecorderActionHandler() {
				public void handle() {
					commandsProcessor.process(Command.STARTED_CALL);
				}
			});
			
			detector.setStopHandler(new RecorderActionHandler() {
				public void handle() {
					commandsProcessor.process(Command.STOP);
				}
			});
			
			detector.setStopCallHandler(new RecorderActionHandler() {
				public void handle() {
					commandsProcessor.process(Command.STOPPED_CALL);
				}
			});
		}
		
		// special case for Skype: start recording automatically once a call is in progress
		recorder.getSkypeCallDetector().setStartHandler(new RecorderActionHandler() {
			public void handle() {
				// wait while there are active calls until one of them is in progress
				try {
					// Polls every 100 ms. If the active calls end before any is in progress, it
					// returns without sending AUTO_START_COMMAND, and an interrupt during the
					// sleep is logged and ends the wait.
					while (recorder.hasActiveCalls()) {
						if (recorder.hasInProgressCalls()) {
							commandsProcessor.process(Command.AUTO_START_COMMAND);
							return;
						}
						Thread.sleep(100);
					}
				}catch (Exception e) {
					LOGGER.error(e);
				}
			}
		});
		
		// Conversation types other than Skype get only the disconnect command.
		recorder.setConnectionLostHandler(new RecorderActionHandler() {
			public void handle() {
				LOGGER.info("Handle lost connection");
				// stop a running Skype recording before disconnecting
				if (recorder.getType() == ConversationType.SKYPE) {
					LOGGER.info("Send stop command");
					commandsProcessor.process(Command.STOP);
				}
				LOGGER.info("Send skype disconnect command");
				commandsProcessor.process(Command.SKYPE, SkypeCommand.DISCONNECT_ACTION);
			}
		});
	}

	/**
	 * Element 0 is reported as start-on-startup and element 1 as minimize-on-startup. Windows
	 * reads them through RegistryUtil and every other system through MacUtil.
	 */
	private static Boolean[] checkStartup() {
		if (SystemOS.isWindows()) {
			return new RegistryUtil("Callnote.exe").checkStartUp();
		} else {
			return MacUtil.checkStartUp();
		}
	}

	@SuppressWarnings("resource")
	public static void main(String args[]) throws IOException {
		// Arguments by position: 0 is the starting port, 1 the store root, 2 the status file path,
		// 3 the video height and 4 whether to use the Skype API; any further arguments are only
		// logged.
		if (args.length < 5) {
			System.err.println("Not enough arguments");
			return;
		}

		String root = args[1];
		String statusPath = args[2];
		// A non-numeric height throws here, before the logger is configured, and ends main.
		int height = Integer.valueOf(args[3]);
		boolean useSkypeAPI = Boolean.valueOf(args[4]);
		Settings.setStoreRoot(root + File.separator);
		initLogger();
		LOGGER.info("Started Java process with arguments:");
		for (String argument: args) {
			LOGGER.info(argument);
		}
		Settings.setVideoHeight(height);
		Settings.setOptUseSkypeAPI(useSkypeAPI);
		// Started before the port is opened so the process exits if the status file is removed
		// while it is still waiting for a client.
		checkParent(statusPath);
		
		try {
			LOGGER.info("System properties:");
			for (Object key : System.getProperties().keySet()) {
				LOGGER.info(MessageFormat.format("{0} -> {1}", key, System.getProperties().get(key)));
			}
			LOGGER.info(MessageFormat.format("Current directory: {0}", new File(".").getCanonicalPath()));
		} catch (Throwable e) {
			LOGGER.error(e);
		}
		
		try {
			// Returns the first free port at or above args[0]; for example, with 5000 busy and
			// 5001 free it gives 5001.
			int port = AvailablePortFinder.getNextAvailable(Integer.valueOf(args[0]));
			LOGGER.info("Using port " + port);
			ServerSocket serverSocket = new ServerSocket(port);
			Response response = new Response(Command.READY_ACCEPT);
			// With this timeout, accept waits at most five seconds. On expiry the exception
			// reaches the outer catch and main returns without reading any commands.
			serverSocket.setSoTimeout(TIMEOUT);
			response.add("start-on-startup", checkStartup()[0])
					.add("minimize-on-startup", checkStartup()[1])
					.add(Context.PORT, port).send();
			// Only one client is accepted; the server socket stays open and is handed to the
			// disconnect listener together with the socket and reader.
			Socket socket = serverSocket.accept();

			BufferedReader commandsReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			responseWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			TerminalDisconnectListener disconnectListener = new TerminalDisconnectListener(socket, serverSocket, commandsReader);
			disconnectListener.start();
			initTerminal();
			// at this point we are ready to handle incoming commands
			isConnected = true;
			while (true) {
				try {
					String command = commandsReader.readLine();
					// Each line is text produced by Command.encode; decode turns it back into the
					// plain command.
					command = Command.decode(command);
					
					if (command != null && StringUtils.isNotBlank(command)) {
						commandsProcessor.process(command);
					}
				} catch (IOException e) {
					LOGGER.error(e);
					// reading from the socket failed, stop handling commands
					break;
				} catch (Exception e) {
					// Any other failure is logged and the loop continues, so one bad command does
					// not end the session.
					LOGGER.error(e);
					System.err.print(e);
				}
			}
		} catch (Exception e) {
			LOGGER.error(e);
			System.err.print(e);
		}
	}

	// a background thread that determines if parent still running
	public static void checkParent(final String filePath) {
		// The watcher polls every 100 ms until isConnected becomes true. If the file is missing at
		// any poll before then, the whole JVM exits with status 0.
		final File tempFile = new File(filePath);
		Thread holdThread = new Thread() {
			public void run() {
				while (!isConnected) {
					if (!tempFile.exists()) {
						// force kill
						System.exit(0);
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						LOGGER.error(e);
					}
				}
			}
		};
		holdThread.start();
	}
}
