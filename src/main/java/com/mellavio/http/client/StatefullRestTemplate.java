/*
 * A RestTemplate subtype that adds nothing; RestClient hands out a new one on each call.
 */
package com.mellavio.http.client;

import org.springframework.web.client.RestTemplate;

public class StatefullRestTemplate extends RestTemplate {
}
