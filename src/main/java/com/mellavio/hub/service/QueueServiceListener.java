/*
 * Callback that hands a JMS session and reply producer to an implementer.
 */
package com.mellavio.hub.service;

import javax.jms.MessageProducer;
import javax.jms.Session;

public interface QueueServiceListener {
	public void updateEnv(Session session,MessageProducer replyProducer);
}
