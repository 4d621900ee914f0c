package com.mellavio.http.service;

import java.util.Properties;

public interface HubService {
	
	boolean setTargetPassword(String target, String password, String npp) throws Exception;
	
	boolean setTargetPassword(Properties pd) throws Exception;
	
	String getDeliveryMode(String fcmid);
}
