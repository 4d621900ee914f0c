/*
 * Sends one GET to localhost:9090/sendsms with phone and text query parameters and prints the
 * reply. It needs such a server to be listening, otherwise the call throws and the test fails.
 */
package com.mellavio.http.client;

import org.junit.Test;
import org.springframework.web.util.UriComponentsBuilder;

public class RESTTest {
	
	@Test
	public void test1() throws Exception {
		// prepare
	    RestClient client = new RestClient();
		client.setHost("localhost");
		client.setPort("9090");
		client.setApplicationPath("sendsms");
		client.setApiPath("");
		System.out.println(client);
		
		StatefullRestTemplate template = client.template();
		
		// prepare parameters
		
		UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(client.applicationUrl())
				.queryParam("phone", "08120000000").queryParam("text", "Message-batchMsg");
		// encode() percent-encodes the query values, so text with spaces or symbols reaches the
		// server intact.
		String ret = template.getForObject(builder.build().encode().toUri(), String.class);
		
		System.out.println(ret);
	}
}
