/*
 * Lets an implementing type supply its own JSON text through toJSONString.
 */
package com.torlario.apps.android.json;

public interface JSONString {
	public String toJSONString();
}
