package com.ralrino.skype;

import com.ralrino.Constant;
import com.ralrino.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Listens on the loopback ports the Skype client sends a call's audio to (the microphone port and
 * one port of Settings.PORTS per call) and passes each connection's bytes to the stream processor.
 * A port of PORTS is used from getFreePort() until its connection ends or the processor stops.
 */
public class ServerSocketsManager {

    private static final Logger LOGGER = Logger.getLogger(ServerSocketsManager.class);

    private static final int BUFFER_SIZE = 4096;

    private final Set<Integer> usedPorts = new HashSet<Integer>();

    /**
     * Listens on each port on a thread of its own, one connection at a time per port.
     */
    public void init(final StreamProcessor streamProcessor) {
        final List<Integer> ports = new ArrayList<Integer>(Settings.PORTS);
        ports.add(0, getMicPort());
        for (final int port : ports) {
            final Thread thread = new Thread(() -> listen(port, streamProcessor), Constant.SERVER_SOCKET_THREAD);
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void listen(int port, StreamProcessor streamProcessor) {
        try (ServerSocket serverSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            while (true) {
                try (Socket socket = serverSocket.accept()) {
                    LOGGER.info(MessageFormat.format("Receiving audio on port {0,number,#}", port));
                    final InputStream in = socket.getInputStream();
                    final byte[] buffer = new byte[BUFFER_SIZE];
                    int length;
                    while ((length = in.read(buffer)) >= 0) {
                        streamProcessor.write(port, buffer, length);
                    }
                } catch (IOException exception) {
                    LOGGER.error(MessageFormat.format("Audio connection on port {0,number,#} failed", port), exception);
                }
                LOGGER.info(MessageFormat.format("Audio connection on port {0,number,#} ended", port));
                freePort(port);
            }
        } catch (IOException exception) {
            LOGGER.error(MessageFormat.format("Can''t listen on port {0,number,#}", port), exception);
        }
    }

    public int getMicPort() {
        return Settings.MIC_PORT;
    }

    /**
     * A port of Settings.PORTS that no call uses yet; it is used from now on.
     *
     * @throws IllegalStateException when every port is used
     */
    public synchronized int getFreePort() {
        for (int port : Settings.PORTS) {
            if (usedPorts.add(port)) {
                return port;
            }
        }
        throw new IllegalStateException("No free port left");
    }

    synchronized void freePort(int port) {
        usedPorts.remove(port);
    }

    synchronized void freePorts() {
        usedPorts.clear();
    }
}
