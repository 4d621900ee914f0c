/*
 * A bean for one SMS gateway port, holding its id, its port number and its base URL.
 */
package com.mellavio.http.service;

public class SMSPort {
	private int id;
	private int port;
	private String url;

	public SMSPort() {
	}

	/**
	 * With this constructor, id stays 0 until it is set, as it does with the no-argument
	 * constructor.
	 */
	public SMSPort(String url, int port) {
		this.url = url;
		this.port = port;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return String.format("SMSPort[id=%d, port=%d, url=%s]", id, port, url);
	}
}
