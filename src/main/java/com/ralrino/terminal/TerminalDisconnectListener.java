package com.ralrino.terminal;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Ends the process once the front end has closed the connection.
 */
public class TerminalDisconnectListener extends Thread {
	private static final Logger LOGGER = Logger.getLogger(TerminalDisconnectListener.class);
	private static final long INTERVAL = 100;
	private final Socket socket;
	private final ServerSocket serverSocket;
	private final BufferedReader reader;

	public TerminalDisconnectListener(Socket socket, ServerSocket serverSocket, BufferedReader reader) {
		this.socket = socket;
		this.serverSocket = serverSocket;
		this.reader = reader;
		setName("terminal-disconnect-thread");
	}

	public void run() {
		// The reader belongs to Terminal's loop, so the end of input can't be read here. Instead one TCP urgent byte
		// is sent every 100 ms: the front end's socket drops it (it isn't inline data), and once the front end has
		// closed, its side resets the connection and the next send fails.
		try {
			while (true) {
				socket.sendUrgentData(0);
				Thread.sleep(INTERVAL);
			}
		} catch (IOException | InterruptedException e) {
			LOGGER.info("The front end has closed the connection", e);
		}
		// the sockets first: that ends a read still holding the reader
		close(socket);
		close(serverSocket);
		close(reader);
		System.exit(0);
	}

	private static void close(AutoCloseable closeable) {
		try {
			closeable.close();
		} catch (Exception e) {
			LOGGER.error(e);
		}
	}
}
