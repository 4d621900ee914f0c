/*
 * Starts the whole back end once per test JVM. It resets the database, starts an in-memory broker,
 * a GreenMail SMTP server and a stub SMS gateway, then loads the Spring context and waits for its
 * queue listeners. Tests call fresh() to get that context with emptied state, nextSms or smsCode
 * to read what the gateway received, and ask to send a JMS request and wait for its reply.
 */
package com.mellavio;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mellavio.hub.service.QueueService;
import com.sun.net.httpserver.HttpServer;

/**
 * The back end as MainInvoker starts it, once for all tests, with its settings pointed at test
 * services: an embedded broker, GreenMail, and an SMS gateway on port 9090 that records each query.
 */
public class BackEnd {
	public static final String BROKER = "tcp://127.0.0.1:61699";
	public static final String[] QUEUE_SERVICES = { "hubServiceImpl", "casServiceListener", "fcmServiceListener", "otpServiceListener" };
	/**
	 * Holds each gateway request as path?query, in arrival order.
	 */
	public static final BlockingQueue<String> sms = new LinkedBlockingQueue<String>();
	public static GreenMail mail;
	public static BrokerService broker;
	private static ClassPathXmlApplicationContext context;

	/**
	 * Synchronized, so parallel callers build the context only once.
	 */
	public static synchronized ClassPathXmlApplicationContext context() throws Exception {
		if (context == null) {
			TestDb.reset();
			startBroker();
			mail = new GreenMail(new ServerSetup(3699, "127.0.0.1", "smtp"));
			mail.start();
			HttpServer gateway = HttpServer.create(new InetSocketAddress(9090), 0);
			gateway.createContext("/", exchange -> {
				sms.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
				// A length of -1 answers 200 with no body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			});
			gateway.start();
			// These are set before the context is built so that its settings can pick them up.
			System.setProperty("broker.url", BROKER);
			System.setProperty("mail.port", "3699");
			System.setProperty("rsa.key.password", "passw0rd");
			context = new ClassPathXmlApplicationContext("com/mellavio/http/test/config/min-sms-context.xml");
			// The result is not checked, so the context is returned even if the listeners are not
			// ready after about 20 s.
			awaitQueues(true);
		}
		return context;
	}

	/** Clears the database, the mails and the recorded SMS between tests. */
	public static ClassPathXmlApplicationContext fresh() throws Exception {
		context();
		TestDb.reset();
		mail.purgeEmailFromAllMailboxes();
		sms.clear();
		return context;
	}

	public static void startBroker() throws Exception {
		broker = new BrokerService();
		// Non-persistent and without JMX, so each run starts with empty queues.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(BROKER);
		broker.start();
	}

	public static boolean awaitQueues(boolean ready) throws InterruptedException {
		// 200 tries, 100 ms apart, for up to about 20 s.
		for (int i = 0; i < 200; i++) {
			boolean all = true;
			for (String name : QUEUE_SERVICES) {
				all &= context.getBean(name, QueueService.class).isReady() == ready;
			}
			if (all) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	public static String nextSms() throws InterruptedException {
		// Returns null if no SMS arrives within 10 s.
		return sms.poll(10, TimeUnit.SECONDS);
	}

	/** The 6-digit code in the text of the next SMS. */
	public static String smsCode() throws InterruptedException {
		// Takes the first run of six digits after text= and before the next &; for
		// text=Token+482910&port=1 it returns 482910.
		Matcher m = Pattern.compile("text=[^&]*?(\\d{6})").matcher(nextSms());
		return m.find() ? m.group(1) : null;
	}

	public static Connection connect() throws Exception {
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(BROKER);
		// ActiveMQ deserializes object messages only when their classes are in these packages.
		factory.setTrustedPackages(Arrays.asList("com.mellavio", "java.util", "java.lang"));
		Connection connection = factory.createConnection();
		connection.start();
		return connection;
	}

	public interface MessageMaker {
		Message make(Session session) throws Exception;
	}

	/** Sends a message to a queue with a reply queue and waits up to 10 s for the reply. */
	public static Message ask(String queue, MessageMaker maker) throws Exception {
		Connection connection = connect();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Message m = maker.make(session);
			// A temporary queue of this session takes the reply; it goes away when the connection
			// closes.
			m.setJMSReplyTo(session.createTemporaryQueue());
			m.setJMSCorrelationID("test-" + System.nanoTime());
			session.createProducer(session.createQueue(queue)).send(m);
			// Returns null after 10 s without a reply.
			return session.createConsumer(m.getJMSReplyTo()).receive(10000);
		} finally {
			connection.close();
		}
	}
}
