/*
 * One SMS to send, holding the destination phone and the text; only the phone can be changed after
 * construction.
 */
package com.mellavio.http.service;

import java.io.Serializable;

public class SmsObject implements Serializable {
	/**
	 * A fixed version id for serialized forms.
	 */
	private static final long serialVersionUID = 1L;
	private String phone;
	private String msg;

	public SmsObject(String phone, String msg) {
		this.phone = phone;
		this.msg = msg;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMsg() {
		return msg;
	}

	@Override
	public String toString() {
		return String.format("SmsObject[phone=%s, msg=%s]", phone, msg);
	}
}
