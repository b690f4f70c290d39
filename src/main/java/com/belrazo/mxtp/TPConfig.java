/*
 * Holds the connection settings for a meeting session and a list of edge servers capped at sixteen
 * entries; TPProvider.joinSession and VideoConfig carry it to native code.
 */
package com.belrazo.mxtp;

import java.util.ArrayList;

public class TPConfig  {
	static final int MAX_EDGE_SERVER_COUNT = 16;
	public String meetId;
	public String rosterId;
	public String serverAddr;
	public String token;
	public int tcpPort;
	public int udpPort;
	public String serverUrl;
	public String zone;
	public ArrayList<EdgeServerInfo> mEdgeServers = new ArrayList<EdgeServerInfo>();
	
	public boolean addEdgeServer( EdgeServerInfo info ) {
		
		boolean ret = false;
		// Once sixteen servers are held, further adds return false and leave the list unchanged.
		if( mEdgeServers.size() >= MAX_EDGE_SERVER_COUNT )
			ret = false;
		else {
			mEdgeServers.add(info);
			ret = true;
		}
		return ret;
	}

	@Override
	public String toString() {
		String cfgStr = "TPConfig ={MeetId:" + this.meetId +
				" serverAddr:" + this.serverAddr +  "]" ;
		return cfgStr;
	}
	
};
