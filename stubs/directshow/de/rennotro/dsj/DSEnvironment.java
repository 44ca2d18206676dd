package de.rennotro.dsj;

import java.io.File;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/*
 * Stand-in for the library's environment, which loads the native DirectShow bridge and reads the
 * DirectShow registry. Here there is no native library and no registered filter. The settings
 * are Java system properties: "dsj.<name>" for the preferences and "dsj.debuglevel" for the
 * log level (default 0: only level -1 lines are printed).
 */
public class DSEnvironment {
	private static HashSet<String> devicesInUse = new HashSet<String>();

	public static String getJavaPreference(String name) {
		return System.getProperty("dsj." + name);
	}

	public static int getDebugLevel() {
		return Integer.getInteger("dsj.debuglevel", 0).intValue();
	}

	/** the library version, from the jar's manifest; empty when run from classes */
	public static String getJarVersion() {
		String v = DSEnvironment.class.getPackage().getImplementationVersion();
		return v == null ? "" : v;
	}

	/** property 10 is the folder for saved filter states */
	public static String getProperty(int index) {
		return index == 10 ? System.getProperty("user.dir") + File.separator : null;
	}

	/**
	 * Marks the device as used.
	 * @return false if it is in use already
	 */
	public static synchronized boolean registerDeviceUse(String devicePath) {
		return devicesInUse.add(devicePath);
	}

	public static synchronized void unregisterDeviceUse(String devicePath) {
		devicesInUse.remove(devicePath);
	}

	/** the settings element of the class, null without settings */
	public static Node getClassNode(String className, Document settings) {
		return settings == null ? null : settings.getElementsByTagName(className).item(0);
	}

	/** there is no native context here */
	public static long getNativeContext() {
		return 0;
	}

	/** the registered filters of a category: none here */
	public static DSFilterInfo[] getFilters(int category) {
		return new DSFilterInfo[0];
	}

	/** there is no native library to load here */
	public static void loadDLL() {}
}
