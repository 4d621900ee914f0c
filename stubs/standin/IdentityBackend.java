/*
 * Stand-in for the identity back end that sets passwords in target applications. It reads orders
 * (PropSysOrder) from fromCasQueue and answers each order that has a JMSReplyTo with a
 * PropSysResponse whose prop "cmdList" holds one "ok - ..." line built from the order; it sets no
 * password anywhere.
 * Run: java -cp <classpath> standin.IdentityBackend [brokerUrl] [queue]
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

import com.mellavio.idm.job.PropSysOrder;
import com.mellavio.idm.job.PropSysResponse;

public class IdentityBackend {

	public static Connection start(String brokerUrl, String queue) throws JMSException {
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
		factory.setTrustedPackages(Arrays.asList("com.mellavio", "java.util", "java.lang"));
		Connection connection = factory.createConnection();
		final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		final MessageProducer producer = session.createProducer(null);
		session.createConsumer(session.createQueue(queue)).setMessageListener((Message message) -> {
			try {
				Object o = message instanceof ObjectMessage ? ((ObjectMessage) message).getObject() : null;
				if (!(o instanceof PropSysOrder) || message.getJMSReplyTo() == null) {
					return;
				}
				PropSysOrder order = (PropSysOrder) o;
				Properties p = order.getProp();
				System.out.println("order " + order);
				List<String> cmdList = new ArrayList<String>();
				cmdList.add(String.format("ok - %s %s for %s", order.getReqtype(), p.getProperty("target"), p.getProperty("username")));
				PropSysResponse response = new PropSysResponse();
				response.setReqtype(order.getReqtype());
				response.getProp().put("cmdList", cmdList);
				ObjectMessage reply = session.createObjectMessage(response);
				reply.setJMSCorrelationID(message.getJMSCorrelationID());
				producer.send(message.getJMSReplyTo(), reply);
			} catch (JMSException e) {
				e.printStackTrace();
			}
		});
		connection.start();
		return connection;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "tcp://127.0.0.1:61616", args.length > 1 ? args[1] : "fromCasQueue");
		System.out.println("identity back-end stand-in ready");
	}
}
