/*
 * A token row: who it is for (npp and email), how it was delivered (mode), its secrets and target,
 * and its extra values, held both as an object and as saved text.
 */
package com.mellavio.login.auth.entity;

import com.mellavio.login.auth.token.TokenStore;

/** A row of tokenrepo; tokenStoreStr is the saved JSON of tokenStore. */
public class JToken {
	private int id;
	private String npp;
	private String mode;
	/**
	 * A random 6-digit code that is sent by SMS when the token is made.
	 */
	private String mobileHash;
	/**
	 * A random 20-character value that a QR login must present to be confirmed.
	 */
	private String emailhash;
	private String email;
	/**
	 * The target password, encrypted through the secret repo rather than hashed.
	 */
	private String passHash;
	/**
	 * The target the token was made for; tokens are looked up by npp and apps together.
	 */
	private String apps;
	private String iphash;
	private String ttype;
	/**
	 * Set to null once tokenStore has changed, as the QR login does before it saves.
	 */
	private String tokenStoreStr;
	private TokenStore tokenStore;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNpp() {
		return npp;
	}

	public void setNpp(String npp) {
		this.npp = npp;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getMobileHash() {
		return mobileHash;
	}

	public void setMobileHash(String mobileHash) {
		this.mobileHash = mobileHash;
	}

	public String getEmailhash() {
		return emailhash;
	}

	public void setEmailhash(String emailhash) {
		this.emailhash = emailhash;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassHash() {
		return passHash;
	}

	public void setPassHash(String passHash) {
		this.passHash = passHash;
	}

	public String getApps() {
		return apps;
	}

	public void setApps(String apps) {
		this.apps = apps;
	}

	public String getIphash() {
		return iphash;
	}

	public void setIphash(String iphash) {
		this.iphash = iphash;
	}

	public void setTtype(String ttype) {
		this.ttype = ttype;
	}

	public String getTokenStoreStr() {
		return tokenStoreStr;
	}

	public void setTokenStoreStr(String tokenStoreStr) {
		this.tokenStoreStr = tokenStoreStr;
	}

	public TokenStore getTokenStore() {
		return tokenStore;
	}

	public void setTokenStore(TokenStore tokenStore) {
		this.tokenStore = tokenStore;
	}
}
