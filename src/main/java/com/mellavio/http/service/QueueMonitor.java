package com.mellavio.http.service;

import com.mellavio.hub.service.QueueService;

/**
 * To register a class, and set and unset status (healthiness) of class
 */
public interface QueueMonitor {
	
	void addMonitor(QueueService qS);
	
	void removeMonitor(QueueService qS);
}
