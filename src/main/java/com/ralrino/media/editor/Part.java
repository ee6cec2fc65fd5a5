package com.ralrino.media.editor;

/**
 * A part of a recording, from begin to end, in microseconds.
 */
public class Part {
    private final long begin;
    private final long end;

    public Part(long begin, long end) {
        this.begin = begin;
        this.end = end;
    }
}
