package com.google.common.base;

import android.media.MediaCodecInfo;
import android.media.MediaParser;

import java.io.IOException;

public final /* synthetic */ class MediaApiCalls {
    /**
     * May read fewer than length bytes; returns -1 at end of input.
     */
    public static /* synthetic */ int m(MediaParser.InputReader inputReader, byte[] buffer, int offset, int length)
            throws IOException {
        return inputReader.read(buffer, offset, length);
    }

    /**
     * Returns -1 when the input length is unknown.
     */
    public static /* synthetic */ long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static /* synthetic */ MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static /* synthetic */ void m() {
    }

    /**
     * Throws ClassCastException unless the object is an InputReader.
     */
    public static /* synthetic */ MediaParser.InputReader m(Object object) {
        return (MediaParser.InputReader) object;
    }

    public static /* synthetic */ void m$1() {
    }
}
