/*
 * Encrypts and decrypts strings; HubServiceImpl encrypts passwords before storing them.
 */
package com.mellavio.hub.service;

public interface SecretRepoService {
	public String encrypt(String plainData);
	public String decrypt(String encData);

}
