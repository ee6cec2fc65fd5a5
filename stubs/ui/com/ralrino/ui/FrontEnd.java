// Stands in for the front end (not in this repository) that starts the terminal and drives it over its socket;
// here from a console: each line typed is one command, each answer is printed as one JSON a line.
package com.ralrino.ui;

import com.ralrino.terminal.Terminal;
import com.ralrino.terminal.commands.Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Arguments, all optional: store root ("store"), video height (480), use Skype API (true).
 */
public class FrontEnd {

    public static void main(String[] args) throws Exception {
        final String root = new File(args.length > 0 ? args[0] : "store").getAbsolutePath();
        final String height = args.length > 1 ? args[1] : "480";
        final String useSkypeAPI = args.length > 2 ? args[2] : "true";
        final File status = File.createTempFile("terminal", ".status");
        status.deleteOnExit();

        // the terminal runs on this Java and classpath, with the -D properties given here
        final List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path")));
        for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (option.startsWith("-D")) {
                command.add(option);
            }
        }
        command.addAll(Arrays.asList(Terminal.class.getName(), "7000", root, status.getPath(), height, useSkypeAPI));
        final Process terminal = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();

        final String ready = Command.decode(new BufferedReader(new InputStreamReader(terminal.getInputStream())).readLine());
        System.out.println(ready);
        final Socket socket = new Socket("127.0.0.1", new JSONObject(ready).getInt("port"));
        final Thread answers = new Thread(() -> printAnswers(socket));
        answers.setDaemon(true);
        answers.start();

        final Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            writer.write(Command.encode(line) + "\n");
            writer.flush();
        }
        socket.close();
        status.delete();
        terminal.waitFor();
    }

    /** Prints each BEGIN>>…<<END answer decoded, until the connection ends. */
    private static void printAnswers(Socket socket) {
        try {
            final Reader reader = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            final StringBuilder buffer = new StringBuilder();
            for (int c = reader.read(); c >= 0; c = reader.read()) {
                buffer.append((char) c);
                final int begin = buffer.indexOf("BEGIN>>");
                final int end = buffer.indexOf("<<END");
                if (begin >= 0 && end > begin) {
                    System.out.println(Command.decode(buffer.substring(begin + "BEGIN>>".length(), end)));
                    buffer.delete(0, end + "<<END".length());
                }
            }
        } catch (IOException e) {
            // the connection is closed
        }
    }
}
