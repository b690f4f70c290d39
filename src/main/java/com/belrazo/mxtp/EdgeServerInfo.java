/*
 * Carries one edge server's zone, address, UDP port and TCP port in public fields; toString prints
 * all four for the log.
 */
package com.belrazo.mxtp;

/**
 * A media edge server of an availability zone. Read by the native join calls by field name.
 */
public class EdgeServerInfo {
    public String avaiabilityZone;
    public String serverAddr;
    public int udpPort;
    public int tcpPort;

    @Override
    public String toString() {
        return "EdgeServerInfo{zone=" + avaiabilityZone + ", serverAddr=" + serverAddr
                + ", udpPort=" + udpPort + ", tcpPort=" + tcpPort + '}';
    }
}
