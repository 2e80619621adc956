package com.syrerix.net;

/**
 * Non-AP client over the TCP P2P protocol (p2p 1): the same session on the rtc engine, registered with
 * its protocol type.
 */
public class SyrerixClientTcp extends SyrerixClientUdp {

    protected SyrerixClientTcp(String cliId, String cliToken, String domain) {
        super(cliId, cliToken, domain);
    }

    @Override
    protected int p2pType() {
        return 1;
    }
}
