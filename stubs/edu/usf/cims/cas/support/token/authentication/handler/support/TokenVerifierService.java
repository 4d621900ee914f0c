/*
 * Stand-in for the TokenVerifierService of a CAS token-authentication extension that no registry
 * serves. This project only injects it (bean "tokenAuthHandler") and calls none of its members.
 */
package edu.usf.cims.cas.support.token.authentication.handler.support;

public class TokenVerifierService {
}
