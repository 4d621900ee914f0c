/*
 * Stand-in for the Crypto helper of a CAS token-authentication extension that no registry serves.
 * It decrypts for real: Base64 text, the JDK's "AES" cipher, the key's 16-character data as the
 * AES key.
 */
package edu.clayton.cas.support.token.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import edu.clayton.cas.support.token.keystore.Key;

public class Crypto {

	public static String decryptEncodedStringWithKey(String text, Key key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getData().getBytes(StandardCharsets.UTF_8), "AES"));
		byte[] plain = cipher.doFinal(Base64.getDecoder().decode(text));
		return new String(plain, StandardCharsets.UTF_8);
	}
}
