/*
 * Publishes JMX notifications about SMS processing stages through the publisher that Spring
 * injects when it exports this bean. publish must not be called before setNotificationPublisher.
 */
package com.mellavio.http.service;

import javax.inject.Named;
import javax.management.Notification;

import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.jmx.export.notification.NotificationPublisher;
import org.springframework.jmx.export.notification.NotificationPublisherAware;
import org.springframework.stereotype.Component;

@Named("smsMonitor")
@ManagedResource(objectName = "mbeans.sms:name=smsMonitor", description = "Pwd Service.")
@Component
public class SmsMonitor  implements NotificationPublisherAware {
	private NotificationPublisher notificationPublisher;
	
	@Override
	public void setNotificationPublisher(NotificationPublisher np) {
		notificationPublisher = np;
	}

	public void publish(String stage,SmsObject so, String msg) {
		// The stage becomes the notification type, and the text is the SMS object's string form,
		// then ">", then msg. Every notification carries sequence number 0.
		Notification ns = new Notification(stage, this, 0, so + ">" + msg);
		notificationPublisher.sendNotification(ns);
	}

}
