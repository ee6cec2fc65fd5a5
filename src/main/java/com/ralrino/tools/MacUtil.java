package com.ralrino.tools;

import com.ralrino.Constant;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * The application's login item on macOS, read with osascript
 */
public class MacUtil {

    private static final Logger LOGGER = Logger.getLogger(MacUtil.class);

    private static final String HIDDEN_SCRIPT =
            "tell application \"System Events\" to get hidden of every login item whose name is \"{0}\"";

    /**
     * {start-on-startup, minimize-on-startup}: whether a login item of the application exists, and whether it is
     * hidden. Both false where osascript can't tell (as on Linux).
     */
    public static Boolean[] checkStartUp() {
        final Boolean[] startUp = {false, false};
        try {
            final Process process = new ProcessBuilder("osascript", "-e", MessageFormat.format(HIDDEN_SCRIPT, Constant.APP_NAME))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // "true", "false", "true, false" for several items, or nothing
            final String hidden = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8).trim();
            if (process.waitFor() == 0 && !hidden.isEmpty()) {
                startUp[0] = true;
                startUp[1] = hidden.startsWith("true");
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.warn(MessageFormat.format("Can''t read the login items: {0}", e));
        }
        return startUp;
    }
}
