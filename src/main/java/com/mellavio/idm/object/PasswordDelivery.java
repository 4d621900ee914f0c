package com.mellavio.idm.object;

import java.util.Properties;

/** A password set for a target application, to be told to its owner; the mail template reads it. */
public class PasswordDelivery {
	private String username;
	private String name;
	private String email;
	private String apps;
	/**
	 * Null until setProp is called; the constructor leaves it unset.
	 */
	private Properties prop;

	public PasswordDelivery(String username, String name, String email, String apps) {
		this.username = username;
		this.name = name;
		this.email = email;
		this.apps = apps;
	}

	public String getUsername() {
		return username;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getApps() {
		return apps;
	}

	public void setProp(Properties prop) {
		this.prop = prop;
	}
}
