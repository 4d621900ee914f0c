/*
 * Checks the token that a QR login carries for a user and a service.
 */
package com.mellavio.cas.jwt.token;

import edu.usf.cims.cas.support.token.authentication.principal.TokenCredentials;

public interface QrLoginService {
	void verifyQrToken(TokenCredentials credential) throws Exception;
}
