/*
 * Declares the peer connection types of this package: a connection object whose close does
 * nothing, the ICE gathering and connection state enums, and an immutable IceServer built through
 * a Builder.
 */
package com.syrerix.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PeerConnection {
    /**
     * The private constructor keeps any other class from creating an instance.
     */
    private PeerConnection() {
    }

    public void close() {
    }

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum PeerConnectionState {
        NEW,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        FAILED,
        CLOSED
    }

    public static final class IceServer {
        /**
         * Unmodifiable, holding at most the one URI given to the builder.
         */
        public final List<String> urls;
        public final String username;
        public final String password;

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static final class Builder {
            private final String uri;
            /**
             * Credentials default to "" and null setter arguments also become "", so the built
             * fields are never null.
             */
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username == null ? "" : username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password == null ? "" : password;
                return this;
            }

            public IceServer createIceServer() {
                List<String> urls = new ArrayList<>(1);
                // A null or empty uri yields an IceServer with an empty URL list instead of
                // failing.
                if (uri != null && !uri.isEmpty()) {
                    urls.add(uri);
                }
                return new IceServer(Collections.unmodifiableList(urls), username, password);
            }
        }
    }
}
