/*
 * Holds three public string constants, each equal to its own field name, for fingerprint-related
 * messages.
 */
package com.selvinia.batterysaver.common;

public class StaticVariables
{

	public final static String	FINGERPRINT_SUCCESFULL	= "FINGERPRINT_SUCCESFULL";
	public final static String	FINGERPRINT_WRONG		= "FINGERPRINT_WRONG";
	public final static String	FINGERPRINT_MESSAGE		= "FINGERPRINT_MESSAGE";

}
