/*
 * Stand-in for the Key class of a CAS token-authentication extension that no registry serves:
 * a named key whose data is the secret text. Only what this project calls.
 */
package edu.clayton.cas.support.token.keystore;

public class Key {
	private final String data;

	public Key(String name, String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
