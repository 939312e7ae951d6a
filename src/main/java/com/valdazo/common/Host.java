/*
 * Holds the default server host name that getHostIp falls back to.
 */
package com.valdazo.common;

public class Host {
	public static final String Server = "www.tutorapp.example" ;
}
