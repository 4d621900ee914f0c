/*
 * Answers one-time-password and challenge requests that arrive on toOtpQueue and sends JSON text
 * replies to each request's JMSReplyTo. The monitor calls initSession, which registers this object
 * as the asynchronous listener on a client-acknowledge session. The reply producer has no fixed
 * destination, so each send names its own. Text messages carry JSON with ch, userid and otp.
 * ActiveMQ bytes messages carry JSON with a reqtype of validate, create or validateGsm.
 */
package com.mellavio.hub.service;

import com.mellavio.http.service.QueueMonitor;
import com.mellavio.idm.job.PropSysResponse;
import com.mellavio.login.auth.entity.SecurityTokenService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Controller;

@Controller
@Named("otpServiceListener")
public class OTPServiceListener implements MessageListener,QueueService {
	private static final Logger log = LogManager.getLogger(OTPServiceListener.class);
	private Connection connection;
    private Session session;
    private MessageProducer replyProducer;
    private MessageConsumer consumer;
    private String myId = "otpListener";
	private boolean isReady=false;
	/**
	 * Parses request bodies into untyped Maps, whose values are then cast to String.
	 */
	private Gson mGson = new GsonBuilder().create();


	@Autowired
	@Qualifier("jmsTemplate")
	private JmsTemplate template;

	@Autowired
	@Qualifier("queueMonitor")
	private QueueMonitor queueMonitor;

	@Autowired
	@Qualifier("securityTokenHandlerAction")
	private SecurityTokenService securityToken;
	
	@Autowired @Qualifier("priviledgeHandler")
	private PriviledgeHandler priviledgeHandler;	

    
	@Autowired
	@Qualifier("toOtpQueue")
	private Destination toOtpQueue;
	@Autowired
	@Qualifier("securityTokenHandlerAction")
	private SecurityTokenService secTokenService;

	@PostConstruct
	public void registerMe() {
		queueMonitor.addMonitor(this);
	}

	/**
	 * Used by the string-based overload below, which wraps a single result into the
	 * PropSysResponse shape that HubServiceImpl reads.
	 */
	private void sendReply(Destination dest,String corrId,PropSysResponse rmsg) throws JMSException {
		ObjectMessage response = session.createObjectMessage(rmsg);
		response.setJMSCorrelationID(corrId);
		replyProducer.send(dest, response);
	}
	
	@Override
	public boolean isReady() {
		return isReady;
	}

    /**
     * Clears isReady first so a failed attempt is retried by the monitor; errors are logged, not
     * thrown.
     */
    @Override
    public void initSession() throws JMSException {
		log.info("init cas listener mq");
        try {
			isReady=false;
    		ConnectionFactory factory = template.getConnectionFactory();
            connection = factory.createConnection();
            connection.start();
            session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            consumer = session.createConsumer(toOtpQueue);
			consumer.setMessageListener(this);
			// A null destination means every send must supply the destination, which here is the
			// request's reply-to address.
			replyProducer = session.createProducer(null);
            replyProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			isReady=true;
        } catch (JMSException ex) {
        	log.error(ex.getMessage());
        }
    }
	
	/**
	 * Puts the single response string into a "cmdList" list, the key that HubServiceImpl's online
	 * path scans for an "ok" entry.
	 */
	private void sendReply(Message request,String response) throws JMSException {
		List<String> resultList = new ArrayList<String>();
		resultList.add(response);		
		PropSysResponse spr = new PropSysResponse();
        Properties pr = spr.getProp();
        pr.put("cmdList", resultList);
		
		sendReply(request.getJMSReplyTo(),request.getJMSCorrelationID(), spr);
	}

	/**
	 * A message is acknowledged only after its reply has been sent. A JMSException skips both and
	 * is only logged. Message types other than text or ActiveMQ bytes are acknowledged without any
	 * reply.
	 */
	public void onMessage(Message message) {
		
		try {
			if (message instanceof TextMessage) {
				String msg = ((TextMessage)message).getText();
				Map m = mGson.fromJson(msg, Map.class);
				String challenge=(String)m.get("ch");
				String userid=(String)m.get("userid");
				String otp=(String)m.get("otp");
				boolean result=false;
				try {
					// A missing or non-numeric otp throws NumberFormatException here, leaving the
					// result false. A non-null ch selects the three-argument check.
					int iotp = Integer.parseInt(otp);
					if (challenge!=null) {
						result = secTokenService.isOtpValid(userid, challenge,iotp);
					} else {
						result = secTokenService.isOtpValid(userid,iotp);
					}
				} catch (NumberFormatException e) {
					// an otp that is missing or not a number is not valid
				}
				log.info(result);
				Map<String,String> rmap = new HashMap<String,String>();
				// The reply echoes the request's correlation id both in the JSON as "msgid" and as
				// its JMS correlation id.
				rmap.put("msgid", message.getJMSCorrelationID());
				rmap.put("result", Boolean.toString(result));

				TextMessage response = session.createTextMessage(mGson.toJson(rmap));
				response.setJMSCorrelationID(message.getJMSCorrelationID());
				replyProducer.send(message.getJMSReplyTo(), response);
			} else if (message instanceof ActiveMQBytesMessage) {
				ActiveMQBytesMessage abm=(ActiveMQBytesMessage)message;
				// The body is read whole into an array sized by its reported length and decoded
				// with the platform default charset.
				byte[] bm = new byte[(int)abm.getBodyLength()];
				abm.readBytes(bm);
				String msg = new String(bm);
				Map m = mGson.fromJson(msg, Map.class);
				
				// An unknown or missing reqtype leaves the result false, and a reply is still
				// sent.
				String reqtype=(String)m.get("reqtype");
				String userid=(String)m.get("userid");
				boolean result=false;
 
				if ("validate".equals(reqtype)) {
					String challenge=(String)m.get("ch");
					String otp=(String)m.get("otp");

					try {
						int iotp = Integer.parseInt(otp);
						if (challenge!=null) {
							result = secTokenService.isOtpValid(userid, challenge,iotp);
						} else {
							result = secTokenService.isOtpValid(userid,iotp);
						}
					}catch (Exception e) {
						// a failed validation leaves the result false
					}
					
				} else if ("create".equals(reqtype)) {
					// Replies true once createGsmChallenge returns; the challenge value it returns
					// is not sent back.
					priviledgeHandler.createGsmChallenge(userid, null);
					result = true;
					
				} else if ("validateGsm".equals(reqtype)) {
					String otp=(String)m.get("otp");
					try {
						// Any exception from the match is printed and leaves the result false.
						result = priviledgeHandler.isMatchChallenge(userid, otp, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				log.info(String.format("(%b)(%s)",result,message.getJMSCorrelationID()));

				Map<String,String> rmap = new HashMap<String,String>();
				// Unlike text replies, this reply carries the userid rather than the correlation
				// id in its JSON.
				rmap.put("userid", (String)m.get("userid"));
				rmap.put("result", Boolean.toString(result));

				TextMessage response = session.createTextMessage(mGson.toJson(rmap));
				response.setJMSCorrelationID(abm.getCorrelationId());
				replyProducer.send(abm.getJMSReplyTo(), response);
			}

			message.acknowledge();

		} catch (JMSException e) {
			log.error("Failed to acknowledge: " + e, e);
		}

	}

	@Override
	public String getId() {
		return this.myId;
	}

	@Override
	public void markReady(boolean _isReady) {
		this.isReady=_isReady;
	}

}
