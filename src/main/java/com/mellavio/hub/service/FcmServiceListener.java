/*
 * Handles JSON text messages from the fcmQueueIn destination. It parses the body with Gson, reads
 * its "data" object, and branches on data's "type". The branches update a user's devmode from
 * encrypted data, verify a QR login token, store a seed acknowledgement through SeedManager, or
 * forward a login confirmation to casQueueLogin. The session lifecycle matches CasServiceListener:
 * registerMe registers with the queue monitor, initSession opens the shared session, consumer and
 * producer, and isReady tracks whether that succeeded.
 */
package com.mellavio.hub.service;

import com.mellavio.cas.jwt.token.QrLoginService;
import com.mellavio.cas.mail.service.SeedManager;
import com.mellavio.http.service.QueueMonitor;
import com.mellavio.idm.job.PropSysResponse;
import com.mellavio.login.auth.entity.JLoginDAO;
import com.mellavio.login.auth.entity.SecurityTokenService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import edu.clayton.cas.support.token.keystore.Key;
import edu.clayton.cas.support.token.util.Crypto;
import edu.usf.cims.cas.support.token.authentication.handler.support.TokenVerifierService;
import edu.usf.cims.cas.support.token.authentication.principal.TokenCredentials;

import java.util.ArrayList;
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

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Controller;

@Named("fcmServiceListener")
@Controller
public class FcmServiceListener implements MessageListener, QueueService {
	private static final Logger log = LogManager.getLogger(FcmServiceListener.class);
	
	private Connection  connection;
	private Session     session;
	private MessageProducer replyProducer;
	
    private MessageConsumer consumer;
    // my id on monitor
    private String myId = "fcmListener";
	/**
	 * One Gson instance serves all messages, and Gson is thread-safe.
	 */
	private Gson mGson = new GsonBuilder().create();
    private boolean isReady = false;  
       
	@Autowired
	@Qualifier("jmsTemplate")
	private JmsTemplate template;
	
	@Autowired
	@Qualifier("queueMonitor")
	private QueueMonitor queueMonitor;
	
		
	@Autowired
	@Qualifier("qrloginController")
	private QrLoginService qrLoginService;
	
	
	@Autowired
	@Qualifier("securityTokenHandlerAction")
	private SecurityTokenService securityToken;
	
	@Autowired
	@Qualifier("fcmQueueIn")
	private Destination fcmQueueIn;
	
	@Autowired
	@Qualifier("casQueueLogin")
	private Destination casQueueLogin;
	
	@Autowired
	@Qualifier("tokenAuthHandler")
	private TokenVerifierService tokenAuthHandler;
	
	@Autowired
	@Qualifier("targetManager")
	private SeedManager seedManager;
	
	@Autowired
	private JLoginDAO jlogindao;
	
	@PostConstruct
	public void registerMe() {
		queueMonitor.addMonitor(this);
	}
	
	private void sendReply(
			Destination dest, String corrId, PropSysResponse rmsg) 
					    throws JMSException {
		ObjectMessage response = session.createObjectMessage(rmsg);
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
			isReady = false;
			ConnectionFactory factory = template.getConnectionFactory();
			connection = factory.createConnection();
			connection.start();
			// Client acknowledge holds each message until onMessage calls acknowledge at its end.
			session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
	
			consumer = session.createConsumer(fcmQueueIn);
			consumer.setMessageListener(this);
			
			// The producer has no fixed destination, because the loginConfirmation branch names
			// casQueueLogin on each send.
			replyProducer = session.createProducer(null);
			replyProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);	
			isReady = true;
			} catch (JMSException ex) {
				log.error(ex.getMessage());
		}
	}

	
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
			if ( message instanceof  TextMessage) {
				TextMessage textMessage = (TextMessage)message;

				String json = textMessage.getText();
				// Parsing into a raw Map makes a nested JSON object a Map, which the check on data
				// relies on. A body that is not JSON throws Gson's JsonSyntaxException, which is
				// not a JMSException, so it leaves onMessage before acknowledge.
				Map<String,String> map = mGson.fromJson(json, Map.class);
				Object odata = map.get("data");
				if (odata instanceof Map) {
					Map<String,String> mdata = (Map<String, String>)odata;
					log.info(mdata);
					String mtype = mdata.get("type");
					if ("token_sec_control".equals(mtype)) {
						Map<String, String> emap = null;
						try {
							String loginid = mdata.get("loginid");
							String seed = securityToken.getSeed(loginid);
							// The key is the last 16 characters of the user's seed; a 40-character
							// seed gives substring(24). A seed shorter than 16 characters throws,
							// and the catch below absorbs it.
							String kseed = seed.substring(seed.length()-16);
							Key key = new Key("anyName", kseed);
							String ddata = Crypto.decryptEncodedStringWithKey(mdata.get("edata"), key);
							emap = mGson.fromJson(ddata, Map.class);
						
							// update devmode
							jlogindao.updateAttrs(false, loginid, "devmode", emap.get("secoption"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if ("qrlogin".equals(mtype)) {
						TokenCredentials credential = 
							new TokenCredentials(
								mdata.get("loginid"),
								mdata.get("token"), // validate token against this
								mdata.get("service")); 				
						try {
							// A failed verification is only printed, and no reply is sent.
							qrLoginService.verifyQrToken(credential);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if ("sdACK".equals(mtype)) {
						String cover =  mdata.get("cover");
						// The key text is "SACK", then six spaces, then cover right-aligned in six
						// characters. A cover of "ab12" gives "SACK", six spaces, then "  ab12",
						// 16 characters in all. A longer cover is not cut and lengthens the key.
						String keydata = String.format("SACK%6s%6s", "", cover);
						Key key = new Key("anyName", keydata);
						Map<String, String> emap = null;
						try {
							String edata = Crypto.decryptEncodedStringWithKey(mdata.get("edata"), key);
							emap = mGson.fromJson(edata, Map.class);
							// The FCM id is read from the top-level "from" field, not from data.
							String fcmid = map.get("from");
							seedManager.updateSeed(cover, emap, fcmid);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if ("loginConfirmation".equals(mtype)) {
						try {
					        // forward to cas login queue
							TextMessage tm = session.createTextMessage(textMessage.getText());
							// The data msgid becomes the correlation id, so the consumer on
							// casQueueLogin can match the confirmation to its pending login.
							tm.setJMSCorrelationID(mdata.get("msgid")); // original messageid from sp.
							replyProducer.send(casQueueLogin, tm);
						} catch (JMSException e) {
							e.printStackTrace();
						}
					}

				}
			} 
			// Acknowledges every message that reaches this point, including those with unknown
			// types or failed branches.
			message.acknowledge();
        } catch (JMSException e) {
            log.error("Failed to acknowledge: " + e, e);            	
        }    	
    }

	private void updateSeed(String userid, String fcmid, String cover) {
	}
	
	/**
	 * Returns "fcmListener".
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
