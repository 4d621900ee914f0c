package com.mellavio.login.auth.token;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Extra values of a token. Saved as JSON that carries only encodedString, the encrypted form of
 * map; decrypted tells that map was filled from it, update that map changed and must be saved.
 */
public class TokenStore {
	/**
	 * Raw map of any values, such as "confirmed" under qrlogin.
	 */
	private Map map;
	private String encodedString;
	private boolean update;
	private boolean decrypted;

	/**
	 * JsonIgnore keeps the plain map out of the saved JSON.
	 */
	@JsonIgnore
	public Map getMap() {
		return map;
	}

	public void setMap(Map map) {
		this.map = map;
	}

	public String getEncodedString() {
		return encodedString;
	}

	public void setEncodedString(String encodedString) {
		this.encodedString = encodedString;
	}

	public boolean isUpdate() {
		return update;
	}

	/**
	 * Must be set after changing map, or the change is not saved.
	 */
	public void setUpdate(boolean update) {
		this.update = update;
	}

	public boolean isDecrypted() {
		return decrypted;
	}

	public void setDecrypted(boolean decrypted) {
		this.decrypted = decrypted;
	}
}
