/*
 * Stand-in for the TokenCredentials class of a CAS token-authentication extension that no
 * registry serves: a user name, the token it presents and the service it asks for.
 */
package edu.usf.cims.cas.support.token.authentication.principal;

public class TokenCredentials {
	private final String username;
	private final String token;
	private final String service;

	public TokenCredentials(String username, String token, String service) {
		this.username = username;
		this.token = token;
		this.service = service;
	}

	public String getUsername() {
		return username;
	}

	public String getToken() {
		return token;
	}

	public String getService() {
		return service;
	}
}
