/*
 * Lets QueueMonitorImpl check, reopen and mark down a queue client's session.
 */
package com.mellavio.hub.service;

import javax.jms.JMSException;

public interface QueueService{

	public boolean isReady();
	public void initSession() throws JMSException;
	public String getId();
	public void markReady(boolean b);
}
