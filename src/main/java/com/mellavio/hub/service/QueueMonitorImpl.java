/*
 * Keeps the JMS connection and every registered QueueService session alive. A background thread
 * wakes every 5 seconds. When keepRetry is true, it opens a watch connection if none is ready,
 * then calls initSession on each service that is not ready, pausing 500 ms after each. As the
 * watch connection's ExceptionListener, it reacts to an EOF or socket cause by marking itself and
 * all services not ready. It then interrupts the thread so reconnection starts without waiting out
 * the sleep.
 */
package com.mellavio.hub.service;

import com.mellavio.http.service.QueueMonitor;

import java.io.EOFException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Named;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Controller;

@Named("queueMonitor")
@ManagedResource(objectName="mbeans.sms:name=queueMonitor",description = "SMS Invoker." )
@Controller
public class QueueMonitorImpl implements QueueMonitor,ExceptionListener {
	private static final Logger log = Logger.getLogger(QueueMonitorImpl.class);
	private List<QueueService> monlist = new ArrayList<QueueService>();
	private Thread monThread=null;
	private volatile boolean running = true;

	/**
	 * Read from server.hub.keepretry; while false, the loop only sleeps and no reconnection
	 * happens. toggleRetry flips it through JMX.
	 */
	@Value("${server.hub.keepretry}")
	private Boolean keepRetry;

	@ManagedAttribute
	public boolean getRetry() {
		return keepRetry;
	}
	@ManagedOperation
	public void  toggleRetry() {
		keepRetry = !keepRetry;
	}
	
	/**
	 * True once the watch connection has been opened; onException clears it.
	 */
	boolean isReady=false;
	@Autowired @Qualifier("jmsTemplate")
	private JmsTemplate template;
	
	private Connection connection;
	
	/**
	 * Duplicates are ignored by equals. The lock on monlist is needed because the monitor thread
	 * iterates that list.
	 */
	@Override
	public synchronized  void addMonitor(QueueService me) {
		synchronized (monlist) {
			if (!monlist.contains(me)) {
				monlist.add(me);				
			}
		}
	}
	
	@Override
	public synchronized  void removeMonitor(QueueService me) {
		synchronized (monlist) {
			if (monlist.contains(me)) {
				monlist.remove(me);				
			}
		}
	}	
	
	
	/**
	 * This connection exists only to receive exception callbacks; each service opens its own
	 * connection in initSession.
	 */
	private void  initConnection() {
        try {
			isReady=false;
    		ConnectionFactory factory = template.getConnectionFactory();
            connection = factory.createConnection();
            connection.start();
			connection.setExceptionListener(this);
			isReady=true;
        } catch (JMSException ex) {
        	log.error(ex.getMessage());
        }
    }
	
	@PostConstruct
	public void initThread() {
		monThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (running) {
					if (keepRetry) {
						if (!isReady) {
							initConnection();
						}
						
						
						if (isReady) {
							// initSession runs while the list lock is held, so addMonitor and
							// removeMonitor wait until a pass finishes.
							synchronized (monlist) {
								for (QueueService qs:monlist) {
									try {
										if (!qs.isReady()) {
											qs.initSession();
											Thread.sleep(500); // take some time to settle down
										}
									} catch (JMSException e) {
										log.error("initConnection:" + e.getMessage());
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									if (!qs.isReady()) {
										log.info(String.format("queue (%s) not ready",qs.getId()));
									}
								}
							}
						}
					}
					// An interrupt from onException or stopThread ends this sleep early;
					// stopThread clears running first so the loop then exits.
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						log.error(e.getMessage());
					}
				}
			}
		});
		
		monThread.start();
	}

	@PreDestroy
	public void stopThread() {
		running = false;
		monThread.interrupt();
	}

	/**
	 * Only an EOFException or SocketException cause resets the state; other causes are just
	 * logged.
	 */
	public void onException(JMSException exception) {
		Throwable thr = exception.getCause();
		log.error(thr != null ? thr.getMessage() : exception.getMessage());
		if (thr instanceof EOFException || thr instanceof SocketException ) {
			isReady=false;
			this.monThread.interrupt();
			synchronized (monlist) {
				for (QueueService qs:monlist) {
					qs.markReady(false);
				}
			}
		}
	}

}
