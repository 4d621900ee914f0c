/*
 * Declares setting a target's password, either from separate values or from Properties, and
 * looking up a target's delivery mode.
 */
package com.mellavio.http.service;

import java.util.Properties;

public interface HubService {
	
	boolean setTargetPassword(String target, String username, String password) throws Exception;
	
	boolean setTargetPassword(Properties pd) throws Exception;
	
	String getDeliveryMode(String target);
}
