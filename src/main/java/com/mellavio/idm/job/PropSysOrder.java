/*
 * A serializable order naming the sending system, a request type and a set of properties.
 */
package com.mellavio.idm.job;

import java.io.Serializable;
import java.util.Properties;

/** An order to a back-end system: who sends it, the command, and its properties. */
public class PropSysOrder implements Serializable {
	private static final long serialVersionUID = 1L;
	private String srcSystem;
	private String reqtype;
	private Properties prop = new Properties();

	public void setSrcSystem(String srcSystem) {
		this.srcSystem = srcSystem;
	}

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
		// A null argument is replaced by an empty set, so getProp never returns null.
		this.prop = prop == null ? new Properties() : prop;
	}

	@Override
	public String toString() {
		// Only the property keys are printed, not their values.
		return String.format("PropSysOrder[src=%s, reqtype=%s, keys=%s]", srcSystem, reqtype, prop.keySet());
	}
}
