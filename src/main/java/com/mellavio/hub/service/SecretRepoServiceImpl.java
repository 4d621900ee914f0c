/*
 * Encrypts text with AES under the configured key and returns it as Base64; decryption goes
 * through the token library's Crypto helper with the same key. Any failure is rethrown as an
 * IllegalStateException.
 */
package com.mellavio.hub.service;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Named;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Component;

import edu.clayton.cas.support.token.keystore.Key;
import edu.clayton.cas.support.token.util.Crypto;

/**
 * Encrypts secrets kept in the database: AES with the 16-character key of the setting
 * secret.key, as Base64 text.
 */
@Named("secretRepo")
@Component
public class SecretRepoServiceImpl implements SecretRepoService {

	@Value("${secret.key}")
	private String secretKey;

	@Override
	public String encrypt(String plainData) {
		try {
			// A plain "AES" leaves the mode and padding to the provider default.
			Cipher cipher = Cipher.getInstance("AES");
			// The key's UTF-8 bytes must be 16, 24 or 32 long, or init fails; 16 ASCII characters
			// give a 128-bit key.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES"));
			return new String(Base64.encode(cipher.doFinal(plainData.getBytes("UTF-8"))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String decrypt(String encData) {
		try {
			return Crypto.decryptEncodedStringWithKey(encData, new Key("secretRepo", secretKey));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
