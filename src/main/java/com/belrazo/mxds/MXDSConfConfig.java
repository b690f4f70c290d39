package com.belrazo.mxds;

import com.belrazo.mxtp.TPConfig;

/**
 * configuration parameter that needed while starting a ds conference
 */
public class MXDSConfConfig {
    // tp configuration, including the server address
    public TPConfig tpConfig;

    // the ID of ds to joint
    public String DsId;

    // the role of an attendee, presenterone who can share his screen.
    public boolean IsPresenter;

    public MXDSConfConfig() {
        // tpConfig is created here so that toString and callers can read its fields without a null
        // check.
        tpConfig = new TPConfig();
    }

    @Override
    public String toString() {
        return "MXDsConfConfig={MeetId:" + tpConfig.meetId + " serverAddr:" + tpConfig.serverAddr + " DsID:" + DsId + "}";
    }
}
