package com.mellavio.hub.service;

public interface PriviledgeHandler {
    boolean isValidPriviledge(String columnName, int ptag) throws Exception;
    void createPriviledge(String introspect, int tag, int i, int j,String purPosg);
    String createChallenge(String userId,int tag,int length,int timeout,String channel,String purpose);
    public boolean isMatchChallenge(String challengeId,String challenge, String userid) throws Exception;
	String createGsmChallenge(String userId, String purpos);
}
