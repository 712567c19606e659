/*
 * Four severity methods pass each message to out with a fixed color prefix: info green, notify
 * yellow, warn magenta and error red, together with the caller's class name.
 */
package com.torlario.apps.android.torlario.utils;

public class Logger {

	/**
	 * Each color is an ANSI escape that resets attributes and sets a foreground color on a black
	 * background.
	 */
	public static String Black = "\u001b[0;30;40m";
	public static String Red = "\u001b[0;31;40m";
	public static String Green = "\u001b[0;32;40m";
	public static String Yellow = "\u001b[0;33;40m";
	public static String Blue = "\u001b[0;34;40m";
	public static String Magenta = "\u001b[0;35;40m";
	public static String Cyan = "\u001b[0;36;40m";
	public static String White = "\u001b[0;37;40m";
	
	private static final String TAG = "Torlario";
	
	public static void out(String color, String clazz, String message) {
	}
	
	public static void info(String clazz, String message) {
		out(Green, clazz, message);
	}
	
	public static void notify(String clazz, String message) {
		out(Yellow, clazz, message);
	}
	
	public static void warn(String clazz, String message) {
		out(Magenta, clazz, message);
	}
	
	public static void error(String clazz, String message) {
		out(Red, clazz, message);
	}
}
