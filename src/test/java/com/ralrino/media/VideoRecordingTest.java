/*
 * Opens a red window titled Skype and turns video recording on in a terminal process. It records a
 * call through RecordingTest.record, then decodes the MP4 to check its frame height, its mono
 * audio and the colour of the frame centre; an MP3 with the same base name must also exist. It
 * needs a display and is skipped when headless.
 */
package com.ralrino.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrino.FileHelper;
import com.ralrino.skype.RecordingTest;
import com.ralrino.terminal.TerminalProcess;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.Assume;
import org.junit.Test;

public class VideoRecordingTest {

    /** An MP4 of the window titled Skype with the call's audio, and the MP3 beside it. */
    @Test
    public void recordsWindowAsMp4() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Frame window = new Frame("Skype");
        window.setBackground(Color.RED);
        window.setBounds(40, 40, 320, 200);
        window.setVisible(true);
        try (TerminalProcess tp = new TerminalProcess(true)) {
            // Sent before the call starts, so the option is already set when recording begins; no
            // answer is awaited.
            tp.send("setting {\"key\":\"optRecordVideo\",\"value\":\"true\"}");
            String path = RecordingTest.record(tp, () -> { }).getString("filePath");
            assertTrue(path, path.endsWith(".mp4"));
            assertTrue(new File(FileHelper.changeExtension(path, ".mp3")).isFile());
            try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
                grabber.start();
                assertEquals(240, grabber.getImageHeight());
                assertEquals(1, grabber.getAudioChannels());
                BufferedImage image = new Java2DFrameConverter().convert(grabber.grabImage());
                // y 120 is half of the 240-pixel frame height, so this samples the centre of the
                // frame, which must show the window's red background: red above 200 and green
                // below 60.
                Color centre = new Color(image.getRGB(image.getWidth() / 2, 120));
                assertTrue(centre.toString(), centre.getRed() > 200 && centre.getGreen() < 60);
            }
        } finally {
            // Disposed in finally, so the window goes away even when recording or a check fails.
            window.dispose();
        }
    }
}
