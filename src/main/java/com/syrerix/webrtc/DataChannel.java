/*
 * Holds a data channel's state and payload types. The state starts OPEN and changes only to CLOSED
 * through dispose; the field is volatile so other threads read the change. Observer and Buffer
 * define callback and payload shapes, but nothing in this class calls an observer.
 */
package com.syrerix.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    public enum State {CONNECTING, OPEN, CLOSING, CLOSED}

    public interface Observer {
        void onStateChange();
        void onMessage(Buffer buffer);
        void onBufferedAmountChange(long previousAmount);
    }

    public static final class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    private volatile State state = State.OPEN;

    public State state() {
        return state;
    }

    /** Reports success for any buffer that carries data; nothing is transmitted. */
    public boolean send(Buffer buffer) {
        return buffer != null && buffer.data != null;
    }

    public void dispose() {
        state = State.CLOSED;
    }
}
