/*
 * Stand-in for FFmpegKit's FFmpegSession (see FFmpegKit.java): one ffmpeg run and its result.
 */
package com.arthenica.ffmpegkit;

public class FFmpegSession {
    private final String[] arguments;
    private volatile ReturnCode returnCode;
    private volatile String output;

    FFmpegSession(String[] arguments) {
        this.arguments = arguments;
    }

    public String[] getArguments() {
        return arguments;
    }

    /** Null until ffmpeg has finished. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /** ffmpeg's output when it failed, else null. */
    public String getFailStackTrace() {
        return ReturnCode.isSuccess(returnCode) ? null : output;
    }

    void complete(ReturnCode returnCode, String output) {
        this.output = output;
        this.returnCode = returnCode;
    }
}
