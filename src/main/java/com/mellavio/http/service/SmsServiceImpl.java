/*
 * Sends SMS messages through HTTP GET calls to the port URL chosen by SMSPortDAO. It also keeps a
 * queue that a background thread drains. sendMessage appends to the queue and wakes the thread,
 * and run takes messages in arrival order and hands each to dispatchMsg. The thread starts in
 * makeClient after injection and stops through stopThread on shutdown.
 */
package com.mellavio.http.service;

import com.mellavio.http.client.RestClient;
import com.mellavio.http.client.StatefullRestTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Named("smsService")
@ManagedResource(objectName = "mbeans.sms:name=smsService", description = "Pwd Service.")
@Component
public class SmsServiceImpl implements SmsService, Runnable  {
	
	@Inject
	@Named("smsPortDAO")
	private SMSPortDAO smsPortDAO;

	private final static Logger log = Logger.getLogger(SmsServiceImpl.class);
	
	private RestClient client;
	private StatefullRestTemplate template;
	/**
	 * Used only when the DAO returns no port, together with port 13.
	 */
	private String appURL = "http://172.18.0.142/cgi/smssql";
	/**
	 * The list is shared between callers of sendMessage and the worker thread, so it is wrapped as
	 * synchronized.
	 */
	private List<SmsObject> msgQueue = Collections.synchronizedList(new ArrayList<>());
	Thread thisThread = null;
	/**
	 * It is volatile so the worker thread sees the shutdown flag that stopThread sets.
	 */
	private volatile boolean running = true;
	
	@PostConstruct
	public void makeClient() {
		client = new RestClient();
		client.setHost("localhost");
		client.setPort("9090");
		client.setApplicationPath("sendsms");
		client.setApiPath("");
		// dispatchMsg builds absolute URLs from the port, so the client's host and port here only
		// configure the template.
		template = client.template();
		thisThread = new Thread(this);
		thisThread.start();
	}

	@PreDestroy
	public void stopThread() {
		running = false;
		// Interrupting ends any current five-second sleep, so the loop checks running without
		// waiting.
		thisThread.interrupt();
	}
	
	@ManagedOperation
	@Override
	public synchronized void sendMessage(SmsObject so) {
		msgQueue.add(so);
		// Wakes the worker from its sleep so the new message goes out at once. run catches the
		// resulting InterruptedException and keeps looping.
		thisThread.interrupt();
	}
	
	/**
	 * Normalises the phone number to the 62 prefix. "0812..." becomes "62812..." at the first
	 * branch, and that result then fails the "8" check. "812..." becomes "62812...". Other numbers
	 * keep their value. A null phone throws, and dispatchMsg's catch absorbs it.
	 */
	private void adjustGsm(SmsObject so) {
		String pno = so.getPhone();
		if (!pno.startsWith("62")) {
			if (pno.startsWith("08")) {
				pno = "62" + pno.substring(1);
			}
			if (pno.startsWith("8")) {
				pno = "62" + pno;
			}
			so.setPhone(pno);
		}
	}
	
	@ManagedOperation
	@Override
	public void dispatchMsg(SmsObject so) {
		try {
			adjustGsm(so);
			
			SMSPort sport = smsPortDAO.getSMSPort();
			log.debug("SMSPort=" + sport);
			if (sport == null) {
				sport = new SMSPort(appURL, 13);
			}
			

	        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(sport.getUrl())
					.queryParam("dest", so.getPhone()).queryParam("text", so.getMsg())
					.queryParam("port", sport.getPort())
					.queryParam("mode", "sendsms");

			// The URL carries dest, text, port and mode=sendsms. For example, port 13 with phone
			// 62812... sends dest=62812...&port=13.
			String ret = template.getForObject(builder.build().encode().toUri(), String.class);				
			if (ret != null) log.trace(ret + "> OK");
		} catch (Exception e) {
			log.error(so + ">" + e.getMessage());
		}
	}

	
	public String getAppURL() {
		return appURL;
	}

	public void setAppURL(String appURL) {
		this.appURL = appURL;
	}

	@Override
	public void run() {
		while (running) {
			try {
				while (msgQueue.size() > 0) {
					// get(0) then remove(0) takes the oldest entry first. dispatchMsg catches its
					// own errors, so one bad message doesn't stop the drain.
					SmsObject so = msgQueue.get(0);
					msgQueue.remove(0);
					dispatchMsg(so);
				}
				Thread.sleep(5000);
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
	}
}
