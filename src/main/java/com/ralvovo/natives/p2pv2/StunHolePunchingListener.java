package com.ralvovo.natives.p2pv2;

/**
 * What the p2pv2 library reports for one binding, through StunHolePunchingWrapper: the addresses
 * the binding found (outside and local "ip:port", status 0 on success), the hole punching result
 * (0 on success), data received from the peer, and a socket that timed out.
 */
public interface StunHolePunchingListener {
    void bindingResultCB(String myAddress, String localAddress, int status);

    void punchingResultCB(int status);

    void receiveDataCB(byte[] data, int size);

    void socketTimeoutCB();
}
