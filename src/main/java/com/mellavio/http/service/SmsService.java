/*
 * Declares queuing an SMS for later sending and dispatching one straight away.
 */
package com.mellavio.http.service;

public interface SmsService {	
	void sendMessage(SmsObject so);
	void dispatchMsg(SmsObject so);
}
