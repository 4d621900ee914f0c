/*
 * Token creation and delivery, seed lookup, and one-time password checks by challenge text or by
 * time.
 */
package com.mellavio.login.auth.entity;

public interface SecurityTokenService {
	JToken createTokenExternal(String mode, String npp);

	JToken createTokenExternal(String mode, String npp, String target, String password);

	String getSeed(String loginid);

	boolean isOtpValid(String userid, String challenge, int otp);

	boolean isOtpValid(String userid, int otp);
}
