/*
 * Holds two shared string constants for other classes to reference.
 */
package com.milelin.base;

public class WsConst {

	public static final String WSJSScheme = "WsJs";
	public static final String WSJSParam = "param";
	
}
