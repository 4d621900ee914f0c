package com.mellavio.login.auth.entity;

import java.util.Map;

/**
 * Logins and their attributes. byId: true when id is the login's numeric id, false when it is
 * the npp under which the attributes are kept.
 */
public interface JLoginDAO {
	/**
	 * id is always the numeric login id here.
	 */
	JLogin findById(int id);

	/**
	 * byId true makes the implementation look up the npp first.
	 */
	void updateAttrs(boolean byId, String id, String name, String value);

	Map<String, Object> getAttrsMap(boolean byId, String id);

	Object getAttr(boolean byId, String id, String name);
}
