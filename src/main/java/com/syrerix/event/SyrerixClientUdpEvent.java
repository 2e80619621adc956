/*
 * Event pairing an integer code with a client's public socket address.
 */
package com.syrerix.event;

import java.net.SocketAddress;

public class SyrerixClientUdpEvent {
    public int code;
    public SocketAddress cliPubAddress ;
}
