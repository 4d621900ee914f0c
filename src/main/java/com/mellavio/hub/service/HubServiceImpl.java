/*
 * Sets a user's password on a target system in one of two ways, chosen by the "delivery" value
 * that appsList gives for that target. With "online", a PropSysOrder goes over JMS and the method
 * waits for the reply. With "manual", an encrypted copy is stored and a notification mail is sent.
 * The bean registers with the queue monitor at startup, and the monitor calls initSession to open
 * the connection, session and producer that the online path shares. The isReady flag, which
 * initSession sets and the monitor's markReady clears after a connection loss, decides whether the
 * online path may run.
 */
package com.mellavio.hub.service;

import com.mellavio.http.client.RestClient;
import com.mellavio.http.client.StatefullRestTemplate;
import com.mellavio.http.service.HubService;
import com.mellavio.http.service.QueueMonitor;
import com.mellavio.idm.job.PropSysOrder;
import com.mellavio.idm.job.PropSysResponse;
import com.mellavio.idm.object.PasswordDelivery;
import com.mellavio.login.auth.entity.JLogin;
import com.mellavio.login.auth.entity.JLoginDAO;
import com.mellavio.login.auth.entity.JTokenDAO;
import com.mellavio.login.auth.entity.MailService;
import com.mellavio.login.auth.entity.SecurityTokenService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Controller;

@ManagedResource(objectName = "mbeans.sms:name=hubService", description = "Hub Service.")
@Controller
public class HubServiceImpl implements HubService,QueueService {
	private static final Logger log = Logger.getLogger(HubServiceImpl.class);
	private RestClient client;
	private StatefullRestTemplate restTemplate;
	/**
	 * False until initSession succeeds and again after markReady(false); while false, the online
	 * path throws instead of touching the session.
	 */
	private boolean isReady=false;

	@Autowired
	@Qualifier("jmsTemplate")
	private JmsTemplate template;

	@Autowired
	private JLoginDAO jlogindao;
	@Autowired
	@Qualifier("securityTokenHandlerAction")
	private SecurityTokenService securityToken;
	@Autowired
    private MailService mailService;
	
	@Autowired
	@Qualifier("fromCasQueue")
	private Destination fromCasQueue;

    /**
     * Returned by getId; the monitor uses it in its "queue not ready" log line.
     */
    private String myId = "casClient";
	private Connection connection;
    private Session session;
    private MessageProducer requestProducer;
	
	@Autowired @Qualifier("queueMonitor")
	private QueueMonitor queueMonitor;
	@Autowired @Qualifier("gqueue")
	private Destination gqueue;
	
	/**
	 * Only registers; the session is opened later by the monitor thread, so isReady stays false
	 * until that thread has called initSession.
	 */
	@PostConstruct
	public void registerMe() {
		queueMonitor.addMonitor(this);
	}	
	
    /**
     * Clears isReady first so a failed attempt leaves it false and the monitor retries on its next
     * cycle; JMSException is logged, not thrown. CLIENT_ACKNOWLEDGE means every received reply
     * must be acknowledged explicitly, which the online path does.
     */
    @Override
    public void initSession() throws JMSException {
		log.info("init hublistener mq");
        try {
			isReady=false;
    		ConnectionFactory factory = template.getConnectionFactory();
            connection = factory.createConnection();
            connection.start();
            session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            requestProducer = session.createProducer(fromCasQueue);
            requestProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			isReady=true;
        } catch (JMSException ex) {
        	log.error(ex.getMessage());
        }
    }

    
    /**
     * JMX operation that sends one PropSysOrder with the single property test=only to fromCasQueue
     * and reads no reply; any failure, including a session not yet opened, is printed and
     * swallowed.
     */
    @ManagedOperation
    public synchronized void sendRequest() {
	    PropSysOrder pso = new PropSysOrder();
	    pso.setSrcSystem("cas");
	    pso.getProp().put("test", "only");
	    try {
	        ObjectMessage response = session.createObjectMessage(pso);
	        requestProducer.send(fromCasQueue, response);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
    }
    
    /**
     * JMX operation that runs the three-argument setTargetPassword with fixed arguments and prints
     * any exception.
     */
    @ManagedOperation
    public void setTarget() {
    	try {
			setTargetPassword("banc", "10001", "anyPass");
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    

	/**
	 * Outer keys are entry names; each inner map is read for its "target" and "delivery" values.
	 */
	@Resource(name="appsList")
	Map<String,Map<String,String>> appsDeliveryMode;

    /**
     * Linear scan that returns the "delivery" of the first entry whose "target" equals the
     * argument, or null if none does. For example, an entry {target=banc, delivery=online} makes
     * getDeliveryMode("banc") return "online". A null target throws NullPointerException at
     * target.equals.
     */
    @Override
    public String getDeliveryMode(String target) {
    	String ret=null;
    	for (String c:appsDeliveryMode.keySet())  {
    		Map<String,String> capps = appsDeliveryMode.get(c);
    		if (target.equals(capps.get("target"))) {
    			ret = capps.get("delivery");
    			break;
    		}
    	} 
    	
    	return ret;
    }

	@Autowired
	private JTokenDAO jtokenDao;
	/**
	 * Any delivery value other than "online" or "manual", including null for an unlisted target,
	 * returns false without doing anything.
	 */
	@Override
	public boolean setTargetPassword(String target, String username, String password) throws Exception {
    	boolean ret=false;
    	String delMode = getDeliveryMode(target);
    	if ("online".equals(delMode)) {
    		ret = this._setTargetPassword_online(target, username, password);
    	} else if ("manual".equals(delMode)) {
    		ret = this._setTargetPassword_manual(target, username, password);
    	}
    	return ret;
	}
	
    /**
     * Same dispatch, but the target is read from the properties, and the whole Properties object
     * is passed on unchanged.
     */
    @Override
    public boolean setTargetPassword(Properties p) throws Exception {
    	boolean ret=false;
    	String delMode = getDeliveryMode(p.getProperty("target"));
    	if ("online".equals(delMode)) {
    		ret = this._setTargetPassword_online(p);
    	} else if ("manual".equals(delMode)) {
    		ret = this._setTargetPassword_manual(p);
    	}
        return ret;
    }

	@Autowired @Qualifier("secretRepo")
	private SecretRepoService secretRepo;
    /**
     * Steps run in order: encrypt, store the transit record, look up the login, mail. A failure in
     * the lookup or the mail therefore still leaves the stored record. The username must parse as
     * an integer, otherwise NumberFormatException reaches the caller. The result is true only when
     * every step completes.
     */
    private boolean _setTargetPassword_manual(Properties prop) throws Exception {
    	boolean ret = false;
    	try {
        	String hashPass=secretRepo.encrypt(prop.getProperty("password"));
        	String username=prop.getProperty("username");
        	String target=prop.getProperty("target");
        	
        	jtokenDao.setTransitRepo(username, target, hashPass);
        	
        	JLogin jl = jlogindao.findById(Integer.parseInt(username));
            PasswordDelivery pd = new PasswordDelivery(username, jl.getName(), jl.getEmail(),target);
            
            // The mail template receives every property, including "datetime" when it is called
            // through the three-argument overload.
            pd.setProp(prop);

			mailService.sendNotificationEmail(pd, "target/pwdMail2-manual.vm");
		    
    	    ret = true;
	    } catch(Exception e) {
	    	throw e;
	    }    	
		
		return ret;
    }
    
    /**
     * Adds a "datetime" property formatted dd-MM-yyyy HH:mm:ss, which the online variant does not
     * add.
     */
    private boolean _setTargetPassword_manual(String target, String username, String password) throws Exception {
    	Properties p = new Properties();
    	p.setProperty("username",username);
    	p.setProperty("target",target);
    	p.setProperty("password",password);
    	p.setProperty("datetime",new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
    	return this._setTargetPassword_manual(p);
    }

    
    
    /**
     * Synchronized because every call shares one JMS session and producer. The reply is routed to
     * gqueue, and a random correlation id ties it to this request.
     */
    private synchronized boolean _setTargetPassword_online(Properties prop) throws Exception {
    	boolean ret = false;
    	
    	if (!isReady) {
			throw new Exception("ERROR-System offline, pls try latter");
    	}
    	PropSysOrder pso = new PropSysOrder();
        pso.setSrcSystem("cas");
        pso.setReqtype("setTargetPassword");
        pso.setProp(prop);
    	String username=prop.getProperty("username");
    	String target=prop.getProperty("target");
        ObjectMessage request = session.createObjectMessage(pso);
        request.setJMSReplyTo(gqueue);
        String corrId = UUID.randomUUID().toString();
        request.setJMSCorrelationID(corrId);
        // Sent at priority 9 with a 10-second time to live, so an unread request expires in about
        // the same time that the reply wait lasts.
        requestProducer.send(fromCasQueue, request,DeliveryMode.NON_PERSISTENT,9,1000*10);
        // The selector restricts this consumer to the reply carrying this request's correlation
        // id, leaving other messages on gqueue untouched.
        MessageConsumer responseConsumer = session.createConsumer(gqueue,
	 		     String.format("JMSCorrelationID='%s'", corrId));
        
        // Waits up to 10 seconds; the reply is acknowledged because the session uses client
        // acknowledgement, and the consumer is closed before any timeout exception is thrown.
        Message rmsg = responseConsumer.receive(10*1000);
        if (rmsg != null) rmsg.acknowledge();
        responseConsumer.close();
		
		if (rmsg == null) {
			throw new Exception(String.format("error reading setpassword response (%s) Target (%s)",username,target),new Throwable("No Response From Backend System within 10s"));
        }
		 
		
        // A reply that is not an ObjectMessage, or whose payload is not a PropSysResponse, falls
        // through and returns false without an exception.
        if (rmsg instanceof ObjectMessage) {
       	 try {
       		 Object payload = ((ObjectMessage)rmsg).getObject();
       		 if (payload instanceof PropSysResponse) {
       			 	PropSysResponse psr = (PropSysResponse) payload;
       			 	Properties rp = psr.getProp();
       			 	
       			 	// The first "cmdList" entry starting with "ok" means success. For example,
       			 	// ["step1","ok done"] returns true, while ["denied"] throws with the message
       			 	// "denied". A missing list causes a NullPointerException, which the catch
       			 	// below wraps like any other error.
       			 	List<String> respList = (List<String>) rp.get("cmdList");
       			 	String lastMsg = null;
       			 	for (String s:respList) {
						log.debug(s);
       			 		lastMsg = s;
       			 		if (s.startsWith("ok")) {
       			 			ret = true;
       			 			break;
       			 		}
       			 	}
       			 	if (!ret) {
						throw new Exception(lastMsg);
       			 	}
       		 }
        } catch (Exception e) {
        	// Logs the detail with the first stack frame; the caller receives the fixed message
        	// "setting.target.error" and a cause carrying the username, target and original
        	// message.
        	String emsg = String.format("error setpassword response (%s) Target (%s)- \n %s\n%s",username,target,e.getMessage(),e.getStackTrace()[0]);
        	String dmsg = String.format("error setpassword response (%s) Target (%s)- \n %s",username,target,e.getMessage());
       		log.error(emsg);
       		throw new Exception("setting.target.error",new Throwable(dmsg));
        }
        
       }

		return ret;
    }

	/**
	 * Unlike the manual path, no "datetime" property is added.
	 */
	private boolean _setTargetPassword_online(String target, String username, String password) throws Exception {
    	Properties p = new Properties();
    	p.setProperty("target",target);
    	p.setProperty("username",username);
    	p.setProperty("password",password);
    	return this._setTargetPassword_online(p);
    }
    
	@Override
	public boolean isReady() {
		return isReady;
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
