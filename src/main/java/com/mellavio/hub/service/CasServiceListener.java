/*
 * Serves token and challenge requests that arrive as PropSysOrder object messages on the
 * toCasQueue destination. registerMe hands the listener to the queue monitor at startup.
 * initSession opens one connection and session that both the consumer and the reply producer use,
 * so it must run before any message is received or answered. onMessage branches on the order's
 * reqtype, calls the security token service or the privilege handler, and replies only when the
 * request names a reply-to destination. isReady reports whether the last initSession succeeded,
 * and markReady lets other code set it.
 */
package com.mellavio.hub.service;

import com.mellavio.http.service.QueueMonitor;
import com.mellavio.idm.job.PropSysOrder;
import com.mellavio.idm.job.PropSysResponse;
import com.mellavio.login.auth.entity.SecurityTokenService;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.inject.Named;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Controller;

@Named("casServiceListener")
@Controller
public class CasServiceListener implements MessageListener, QueueService {
	private static final Logger log = LogManager.getLogger(CasServiceListener.class);
	
	private Connection  connection;
	private Session     session;
	private MessageProducer replyProducer;
	
    private MessageConsumer consumer;
    // my id on monitor
    private String myId = "casListener";
    private boolean isReady = false;
    
	@Autowired
	@Qualifier("jmsTemplate")
	private JmsTemplate template;
	
	@Autowired
	@Qualifier("queueMonitor")
	private QueueMonitor queueMonitor;
		
	@Autowired
	@Qualifier("securityTokenHandlerAction")
	private SecurityTokenService securityToken;
	
	@Autowired
	@Qualifier("toCasQueue")
	private Destination toCasQueue;
		
	@Autowired
	@Qualifier("priviledgeHandler")
	private PriviledgeHandler priviledgeHandler;
	
	@PostConstruct
	public void registerMe() {
		queueMonitor.addMonitor(this);
	}
	
	private void sendReply(
			Destination dest, String corrId, PropSysResponse rmsg) 
					    throws JMSException {
		// The reply reuses the listener's single session, so it needs initSession to have
		// completed.
		ObjectMessage response = session.createObjectMessage(rmsg);
		// The request's correlation id is copied onto the reply so the requester can match the
		// answer to its request.
		response.setJMSCorrelationID(corrId);
		replyProducer.send(dest, response);
	}
	
	@Override
	public boolean isReady() {
		return isReady;
	}
	
	
	@Override
	public void initSession() throws JMSException{
		log.info("init cas listener mq");
		
		try {
			// Cleared first so that a failed re-initialisation leaves the listener reported as not
			// ready.
			isReady = false;
			ConnectionFactory factory = template.getConnectionFactory();
			connection = factory.createConnection();
			connection.start();
			// Client acknowledge leaves each message unacknowledged until onMessage calls
			// acknowledge. In JMS that call covers every message the session has consumed so far.
			session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
	
			consumer = session.createConsumer(toCasQueue);
			consumer.setMessageListener(this);
			
			// A producer with no fixed destination lets each reply go to whatever reply-to the
			// request named.
			replyProducer = session.createProducer(null);
			// Replies are non-persistent, so the broker does not store them and they can be lost
			// if it restarts.
			replyProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);	
			isReady = true;
			} catch (JMSException ex) {
				// The exception is only logged. A failure shows up to callers through isReady
				// staying false, not as a thrown JMSException.
				log.error(ex.getMessage());
		}
	}

	
	private void sendReply(Message request, PropSysResponse spr)  throws JMSException {
		sendReply(request.getJMSReplyTo(), request.getJMSCorrelationID(), spr);
	}
	
	/**
	 * Wraps a status text as a one-element list under "cmdList". For example, "ok - create token"
	 * becomes cmdList=["ok - create token"].
	 */
	private void sendReply(Message request, String response)  throws JMSException {
		List<String> resultList = new ArrayList<String>();
		resultList.add(response);
		PropSysResponse spr = new PropSysResponse();
		Properties pr = spr.getProp();
		pr.put("cmdList", resultList);
		sendReply(request.getJMSReplyTo(), request.getJMSCorrelationID(), spr);
	}
	
	public void onMessage(Message message) {
		 try {
			// Messages that are not object messages, or whose payload is not a PropSysOrder, skip
			// every branch and are only acknowledged.
			if ( message instanceof  ObjectMessage ) {
				Object payload = ((ObjectMessage)message).getObject();
				if (payload instanceof  PropSysOrder) {
					PropSysOrder pso = (PropSysOrder)payload;
					
					String reqtype = pso.getReqtype(); // this is command
					
					log.debug(pso);
					if ("createToken".equals(reqtype)) {
						// mode, npp
						Properties p = pso.getProp();
						try {
							securityToken.createTokenExternal(
									p.getProperty("mode"), p.getProperty("npp"));
							
							// Without a reply-to the request is one-way and nothing is sent.
							if (message.getJMSReplyTo() != null) {
								sendReply(message, "ok - create token");
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (message.getJMSReplyTo() != null) {
								// Only the createToken and createTokenPass branches answer with an
								// error text when they fail. The OPD branches send nothing on
								// failure.
								sendReply(message, "error - create token");
							}
						}
					} else if ("createTokenPass".equals(reqtype)) {
						// mode, npp, target, password
						Properties p = pso.getProp();
						try {
							securityToken.createTokenExternal(
									p.getProperty("mode"), 
									p.getProperty("npp"), 
									p.getProperty("target"), 
									p.getProperty("password"));
							
							if (message.getJMSReplyTo() != null) {
								sendReply(message, "ok - create token pass");
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (message.getJMSReplyTo() != null) {
								sendReply(message, "error - create token pass");
							}
						}
					} else if ("verifyToken".equals(reqtype)) {
						try {
							
							if (message.getJMSReplyTo() != null) {
								sendReply(message, "ok - create token pass");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if ("createTokenOPD".equals(reqtype)) {
						//loginid, fingerprint
						Properties p = pso.getProp();
						try {
							// The tokenid comes back to the requester together with the
							// fingerprint it sent.
							String tokenid = priviledgeHandler.createGsmChallenge(
									p.getProperty("loginid"), p.getProperty("fingerprint"));
							
							if (message.getJMSReplyTo() != null) {
								PropSysResponse rmsg = new PropSysResponse();
								rmsg.setReqtype("createOPD_reply");
								rmsg.getProp().put("fingerprint", p.getProperty("fingerprint"));
								rmsg.getProp().put("tokenid", tokenid);
								sendReply(message, rmsg);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if ("verifyTokenOPD".equals(reqtype)) {
						//loginid, otp, fingerprint
						Properties p = pso.getProp();
						try {
							// A false result yields result=error plus a fixed errormsg. A true
							// result yields only result=ok.
							boolean isValid = priviledgeHandler.isMatchChallenge(
									p.getProperty("loginid"), p.getProperty("otp"), 
									p.getProperty("fingerprint"));
							
							if (message.getJMSReplyTo() != null) {
								PropSysResponse rmsg = new PropSysResponse();
								rmsg.setReqtype("verifyOPD_reply");
								if (isValid) {
									rmsg.getProp().put("result", "ok");
								} else {
									rmsg.getProp().put("result", "error");
									rmsg.getProp().put("errormsg", "unknown error, ask sysadmin");
								}
								sendReply(message, rmsg);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} 
			// Every message is acknowledged here, including unknown types and failed requests, so
			// none are redelivered. The exception is a JMSException that escapes a branch's own
			// catch, for example one thrown by an error reply; it jumps past this call and leaves
			// the message unacknowledged.
			message.acknowledge();
        } catch (JMSException e) {
            log.error("Failed to acknowledge: " + e, e);            	
        }    	
    }

	
	/**
	 * Returns "casListener".
	 */
	public String getId() {
		return myId;
	}
	
	/**
	 * Changes only the flag. The session and consumer stay as they are.
	 */
	public void markReady(boolean ready) {
		isReady = ready;
	}
}
