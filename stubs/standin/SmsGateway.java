/*
 * Stand-in for the SMS gateway (an HTTP server that sends text messages to phones). It listens on
 * the port it is given (9090 by default), answers OK to a GET on any path and prints each message
 * it gets instead of sending it. Port 9090 also serves RESTTest.
 * Run: java -cp target/classes standin.SmsGateway [port]
 */
package standin;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class SmsGateway {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			System.out.println("SMS " + exchange.getRequestURI());
			byte[] ok = "OK".getBytes();
			exchange.sendResponseHeaders(200, ok.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(ok);
			}
		});
		server.start();
		System.out.println("SMS gateway stand-in on port " + port);
	}
}
