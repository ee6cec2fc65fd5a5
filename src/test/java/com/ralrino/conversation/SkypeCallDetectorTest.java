package com.ralrino.conversation;

import com.ralrino.terminal.TerminalProcess;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Assume;
import org.junit.Test;

public class SkypeCallDetectorTest {

    /** Without the Skype API a call is the Skype window: it opens and closes the call. */
    @Test
    public void windowStartsAndStopsTheCall() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        TerminalProcess tp = new TerminalProcess(false);
        Frame frame = new Frame("Skype");
        try {
            frame.setBounds(10, 10, 200, 100);
            frame.setVisible(true);
            tp.await("[ok]: started call");
            frame.dispose();
            tp.await("[ok]: stopped call");
        } finally {
            frame.dispose();
            tp.close();
        }
    }
}
