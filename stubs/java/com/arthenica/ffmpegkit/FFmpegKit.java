/*
 * Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit), which no registry here serves: the members
 * the app calls, handing each command to the ffmpeg program of the machine (Debian's ffmpeg).
 */
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegKit {

    private FFmpegKit() {
    }

    /** Runs ffmpeg with the given arguments on a new thread; the callback gets the finished session. */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback) {
        FFmpegSession session = new FFmpegSession(arguments);
        Thread thread = new Thread(() -> {
            execute(session);
            if (completeCallback != null) {
                completeCallback.apply(session);
            }
        }, "ffmpeg-kit");
        thread.start();
        return session;
    }

    private static void execute(FFmpegSession session) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-nostdin"));
        command.addAll(Arrays.asList(session.getArguments()));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            }
            session.complete(new ReturnCode(process.waitFor()), output.toString());
        } catch (Exception e) {
            session.complete(new ReturnCode(1), String.valueOf(e));
        }
    }
}
