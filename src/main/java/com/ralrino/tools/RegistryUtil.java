package com.ralrino.tools;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * The current user's Run key on Windows, read with reg query
 */
public class RegistryUtil {

    private static final Logger LOGGER = Logger.getLogger(RegistryUtil.class);

    private static final String RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";

    private final String exeName;

    public RegistryUtil(String exeName) {
        this.exeName = exeName.toLowerCase();
    }

    /**
     * {start-on-startup, minimize-on-startup}: whether a value of the Run key starts exeName, and whether its command
     * line goes on with a minimize argument. Both false where reg can't tell.
     */
    public Boolean[] checkStartUp() {
        final Boolean[] startUp = {false, false};
        try {
            final Process process = new ProcessBuilder("reg", "query", RUN_KEY)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // one value a line: name, type, command line
            for (String line : IOUtils.readLines(process.getInputStream(), Charset.defaultCharset())) {
                final int exe = line.toLowerCase().indexOf(exeName);
                if (exe >= 0) {
                    startUp[0] = true;
                    startUp[1] = line.toLowerCase().indexOf("minimize", exe) >= 0;
                }
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            LOGGER.warn(MessageFormat.format("Can''t read the Run key: {0}", e));
        }
        return startUp;
    }
}
