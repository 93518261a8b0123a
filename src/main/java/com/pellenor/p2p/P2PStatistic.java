/*
 * Holds the global and local IP address and port of the agent and client sides of a connection.
 * NativeP2P fills one instance from its own fields each time getP2PStatistic is called and returns
 * it. The values can therefore change under a caller that keeps a reference. The fields are
 * package-visible, so code in this package can read or write them without the accessors.
 */
package com.pellenor.p2p;

public class P2PStatistic {
	/**
	 * Empty strings and zero ports remain until the setters run.
	 */
	String agentGlobalIp = "";
	int agentGlobalPort = 0;
	String agentLocalIp = "";
	int agentLocalPort= 0;
	String clientGlobalIp = "";
	int clientGlobalPort= 0;
	String clientLocalIp = "";
	int clientLocalPort= 0;
	
	public String getAgentGlobalIp(){
		return agentGlobalIp;
	}
	
	public int getAgentGlobalPort(){
		return agentGlobalPort;
	}
	
	public String getAgentLocalIp(){
		return agentLocalIp;
	}
	
	public int getAgentLocalPort(){
		return agentLocalPort;
	}
	
	public String getClientGlobalIp(){
		return clientGlobalIp;
	}
	
	public int getClientGlobalPort(){
		return clientGlobalPort;
	}
	
	public String getClientLocalIp(){
		return clientLocalIp;
	}
	
	public int getClientLocalPort(){
		return clientLocalPort;
	}

	public void setAgentGlobalIp(String agentGlobalIp){
		this.agentGlobalIp = agentGlobalIp;
	}
	
	public void setAgentGlobalPort(int agentGlobalPort){
		this.agentGlobalPort = agentGlobalPort;
	}
	
	public void setAgentLocalIp(String agentLocalIp){
		this.agentLocalIp = agentLocalIp;
	}
	
	public void setAgentLocalPort(int agentLocalPort){
		this.agentLocalPort = agentLocalPort;
	}
	
	public void setClientGlobalIp(String clientGlobalIp){
		this.clientGlobalIp = clientGlobalIp;
	}
	
	public void setClientGlobalPort(int clientGlobalPort){
		this.clientGlobalPort = clientGlobalPort;
	}
	
	public void setClientLocalIp(String clientLocalIp){
		this.clientLocalIp = clientLocalIp;
	}
	
	public void setClientLocalPort(int clientLocalPort){
		this.clientLocalPort = clientLocalPort;
	}
	
}
