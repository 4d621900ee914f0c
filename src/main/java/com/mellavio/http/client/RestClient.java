package com.mellavio.http.client;

/**
 * Holds where a REST application lives (host, port, application and api path) and hands out the
 * template that calls it.
 */
public class RestClient {
	private String host;
	private String port;
	private String applicationPath;
	private String apiPath;

	/**
	 * Each call makes a new template.
	 */
	public StatefullRestTemplate template() {
		return new StatefullRestTemplate();
	}

	public String applicationUrl() {
		return String.format("http://%s:%s/%s", host, port, applicationPath);
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setApplicationPath(String applicationPath) {
		this.applicationPath = applicationPath;
	}

	public void setApiPath(String apiPath) {
		this.apiPath = apiPath;
	}

	@Override
	public String toString() {
		return new StringBuilder("RestClient[").append(applicationUrl()).append(", api=").append(apiPath)
				.append("]").toString();
	}
}
