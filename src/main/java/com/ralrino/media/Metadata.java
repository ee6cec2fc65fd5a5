package com.ralrino.media;

import java.io.IOException;

import org.bytedeco.javacv.FFmpegFrameGrabber;

/**
 * What a media file tells about itself.
 */
public class Metadata {

    private final String path;

    public Metadata(String path) {
        this.path = path;
    }

    /**
     * The file's duration in microseconds.
     *
     * @throws IOException when the file can't be read
     */
    public long getDuration() throws IOException {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
            grabber.start();
            return grabber.getLengthInTime();
        }
    }
}
