/*
 * Declares privilege checks and challenge creation and matching; OTPServiceListener calls
 * createGsmChallenge and isMatchChallenge, passing null as the last argument.
 */
package com.mellavio.hub.service;

public interface PriviledgeHandler {
    boolean isValidPriviledge(String columnName, int ptag) throws Exception;
    void createPriviledge(String introspect, int tag, int i, int j,String purpose);
    String createChallenge(String userId,int tag,int length,int timeout,String channel,String purpose);
    public boolean isMatchChallenge(String userId,String challenge, String fingerprint) throws Exception;
	String createGsmChallenge(String userId, String purpose);
}
