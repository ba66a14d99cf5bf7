package com.oblafen.smartPos.data;

/** Host, port and token of the notification socket, as the JSON gave them (quotes and all). */
public class HostData {

	private String host;
	private String port;
	private String token;

	public HostData(String host, String port, String token) {
		this.host = host;
		this.port = port;
		this.token = token;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getToken() {
		return token;
	}
}
