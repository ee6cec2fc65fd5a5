/*
 * Drives the terminal's snapshot command end to end against a real AWT window titled Skype, so the
 * test is skipped on headless machines. It asks for a snapshot with no such window, then shows a
 * red 320 by 200 frame and asks again, checking the JPEG's size and colour. Next it runs the
 * exists, get-files, save-record and remove-files actions on the resulting folder. The finally
 * block disposes of the frame and closes the terminal.
 */
package com.ralrino.terminal.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrino.terminal.TerminalProcess;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Test;

public class SnapCommandTest {

    private static final String SNAPSHOT = "[ok]: snapshot";

    @Test
    public void snapshotsTheSkypeWindowAndKeepsItsFiles() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        TerminalProcess tp = new TerminalProcess(true);
        Frame frame = new Frame("Skype");
        try {
            File snapshots = new File(tp.root, "snapshots");
            // No such window: make gives up after its tries (about 10 s), answering once, without a file.
            tp.send("snapshot {\"action\":\"make\"}");
            assertFalse(tp.await(SNAPSHOT).has("error"));
            assertFalse(snapshots.exists());

            frame.setBackground(Color.RED);
            frame.setBounds(40, 30, 320, 200);
            frame.setVisible(true);
            // Waits until the frame has been shown and painted before the terminal looks for it.
            new Robot().waitForIdle();
            tp.send("snapshot {\"action\":\"make\"}");
            assertFalse(tp.await(SNAPSHOT).has("error"));
            // Taking element [0] relies on the earlier windowless make having left no snapshots
            // folder, which the check above ensures.
            File folder = snapshots.listFiles()[0];
            File jpg = folder.listFiles()[0];
            // The image is the window's area: its size, and the window's colour up to opposite corners.
            BufferedImage image = ImageIO.read(jpg);
            assertEquals(320, image.getWidth());
            assertEquals(200, image.getHeight());
            // These pixels sit three in from opposite corners of the 320 by 200 image. JPEG
            // compression shifts colours, so the check asks only for mostly red, not for an exact
            // value.
            for (Color corner : new Color[] {new Color(image.getRGB(3, 3)), new Color(image.getRGB(316, 196))}) {
                assertTrue(corner.toString(), corner.getRed() > 200 && corner.getGreen() < 60);
            }

            String path = JSONObject.quote(folder.getPath());
            tp.send("snapshot {\"action\":\"exists\",\"elementId\":\"e1\",\"filePath\":" + path + "}");
            JSONObject exists = tp.await(SNAPSHOT);
            assertTrue(exists.getBoolean("exists"));
            assertEquals("e1", exists.getString("elementId"));
            tp.send("snapshot {\"action\":\"get-files\",\"filePath\":" + path + "}");
            assertEquals(jpg.getCanonicalPath(), tp.await(SNAPSHOT).getJSONArray("filePaths").getString(0));
            tp.send("snapshot {\"action\":\"save-record\"}");
            JSONObject record = tp.await(SNAPSHOT);
            assertEquals("Snapshot", record.getString("type"));
            assertEquals(folder.getPath(), record.getString("filePath"));
            tp.send("snapshot {\"action\":\"remove-files\",\"filePath\":" + path + "}");
            tp.await(SNAPSHOT);
            // Removal may finish after the answer arrives, so the test polls up to 300 times at
            // 100 ms, about 30 s, before requiring the folder to be gone.
            for (int i = 0; i < 300 && folder.exists(); i++) {
                Thread.sleep(100);
            }
            assertFalse(folder.exists());
        } finally {
            frame.dispose();
            tp.close();
        }
    }
}
