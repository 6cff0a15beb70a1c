/*
 * Static helpers that forward to MediaParser.InputReader and
 * MediaCodecInfo.VideoCapabilities.PerformancePoint, each returning the wrapped call's result
 * unchanged.
 */
package com.google.common.base;

import android.media.MediaCodecInfo;
import android.media.MediaParser;

import java.io.IOException;

public final class MediaApiCalls {
    /**
     * Returns the reader's own byte count, and any IOException from the reader propagates to the
     * caller.
     */
    public static int read(MediaParser.InputReader inputReader, byte[] buffer, int offset, int length)
            throws IOException {
        return inputReader.read(buffer, offset, length);
    }

    public static long getLength(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint newPerformancePoint(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static void m() {
    }

    /**
     * A non-null object that is not an InputReader throws ClassCastException here, while null
     * passes through as null.
     */
    public static MediaParser.InputReader asInputReader(Object object) {
        return (MediaParser.InputReader) object;
    }

    public static void m$1() {
    }
}
