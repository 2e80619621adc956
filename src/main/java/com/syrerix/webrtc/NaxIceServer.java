/*
 * Mutable holder for one ICE server's URI and credentials.
 */
package com.syrerix.webrtc;

public class NaxIceServer {
    public String uri;
    public String username;
    public String password;
}
