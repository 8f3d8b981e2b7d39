/*
 * Holds the SDK version string as a single constant.
 */
package com.melrania;

public class FPVersion
{
    public static final String 	FINGERPRINT_SDK2_VERSION 	= "86";
}
