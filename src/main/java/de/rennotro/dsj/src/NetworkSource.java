/*
 * Holds the socket, stream and packet fields that network source subclasses use, plus static
 * settings shared by every instance: the connection timeout, user agent, network interface and the
 * texts and icon of the password dialog. Setters change these for all sources created afterwards.
 */
package de.rennotro.dsj.src;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;

import javax.swing.ImageIcon;

public class NetworkSource extends Source {
	
	StreamHandler handler;
	
	Socket socket;
	
	InetAddress address;
	
	static NetworkInterface theInterface;
	
	MulticastSocket mcsocket;
	
	DatagramSocket ds;
	
	DatagramPacket packet;
	
	InputStream in;
	
	BufferedInputStream bufIn;
	
	OutputStream out;
	
	FileOutputStream outputFile;
	
	String serverInfo = "unknown", serverPath = "";
	
	static String dialogTitle = "Authorization required!",
				  dialogMessage = "Please enter username & password:";
	
	static String lookAndFeelClass = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
	
	static ImageIcon dialogIcon = null;
	
	/**
	 * Bit flags with values 16 and 128.
	 */
	public static final int FORCE_TCP = 1<<4;

	public static final int LIVE_SRC = 1<<7;

	boolean active = true;
	
	public String getServerInfo() {
		return serverInfo;
	}
	
	/**
	 * TIMEOUT is static, so this affects every source; MJPGNetworkSource's connect waits at most
	 * this long.
	 */
	public static void setConnectionTimeout(int timeout) {
		TIMEOUT = timeout;
	}
	
	public static void setUserAgent(String agent) {
NetworkSource.agentName = agent;
}
	
	/**
	 * Any null argument leaves the current setting unchanged.
	 */
	public static void configurePasswordDialog(String title, String message, String lookAndFeelClass, ImageIcon icon) {
		if(title != null) NetworkSource.dialogTitle = title;
		if(message != null) NetworkSource.dialogMessage = message;
		if(lookAndFeelClass != null) NetworkSource.lookAndFeelClass = lookAndFeelClass;
		if(icon != null) NetworkSource.dialogIcon = icon;
	}
	
	/**
	 * Order is look-and-feel class, message, title, icon; callers must index the array
	 * accordingly.
	 */
	public static Object[] getPasswordDialogOptions() {
		return new Object[] {lookAndFeelClass, dialogMessage, dialogTitle, dialogIcon};
	}
	
	public static void setNetworkInterface(NetworkInterface networkInterface) {
		NetworkSource.theInterface = networkInterface;
	}

}
