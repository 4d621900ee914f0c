package com.mellavio.idm.job;

import java.io.Serializable;
import java.util.Properties;

/** The answer to a PropSysOrder: the reply type and its properties. */
public class PropSysResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	private String reqtype;
	private Properties prop = new Properties();

	public String getReqtype() {
		return reqtype;
	}

	public void setReqtype(String reqtype) {
		this.reqtype = reqtype;
	}

	public Properties getProp() {
		return prop;
	}

	public void setProp(Properties prop) {
		// Null becomes an empty set, so getProp never returns null.
		this.prop = prop == null ? new Properties() : prop;
	}
}
