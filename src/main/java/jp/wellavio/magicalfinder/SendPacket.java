package jp.wellavio.magicalfinder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Random;

/**
 * Builds 132-byte packets and broadcasts them. Layout: 0 command, 1-4 random id, 7 device, 8
 * target MAC, 14/18/22 IPv4 address, mask and gateway, 28 MAC, 34 name (65 bytes), 99 password (16
 * bytes), 115 signature.
 */
public class SendPacket {
	
	static final int APF_DISCOVERY = 0;
	static final int APF_AUTH = 3;
	static final int APF_SETUP = 2;
	static final int APF_UNLOCK = 4;
    static final int APF_QUERY_ADVANCED_DATA = 8;
	static final int DEFAULT_PORT = 51065;
	static final int BUFSIZE = 132;
	static final String APFP_SIGNATURE = "IO-DATA";
	static final String APFP_SEND_DEV_NAME = "FROM-PC";
	int port;

	public SendPacket(int portnumber) {

		if (portnumber >= 1024) {
			port = portnumber;
		} else {
			port = DEFAULT_PORT;
		}
	}

	public SendPacket() {

		port = DEFAULT_PORT;
	}

	public void sendPacket(byte cmd, byte device, String macr, String addr,
			String addrm, String addrg, String UWmac, String password,
			String devName, boolean set_noPassword) {

		byte[] tempbuf = new byte[BUFSIZE];
		tempbuf = makeSendData(tempbuf, cmd, device, macr, addr, addrm, addrg,
				UWmac, password, devName, set_noPassword);
		send(tempbuf);
	}

	public void sendPacket(byte cmd, String macr, String password,
			boolean set_noPassword) {
		sendPacket(cmd, (byte) 0,  // device type
				null, // Exclusion Mac addr
				null, // Exclusion addr
				null, // Exclusion Sub net Mask
				null, // Exclusion gateway
				macr, // Unlocked Mac addr
				password, // Password
				null, // -- Exclusion DevName
				set_noPassword);
	}

	public void sendPacket() {

		sendPacket((byte) APF_DISCOVERY, null, null, false);
	}

	public void sendPacketPassword(String password, String macr, String manual_address,
			String devName,
			boolean noPassword){
		sendPacket((byte) APF_AUTH, 
				(byte) 0, // device type
				manual_address, 
				null, // Exclusion addr
				null, // Exclusion Sub net Mask
				null, // Exclusion gateway
				macr, // Priority Mac address
				password, 
				devName,
				noPassword);
	}

	public void sendPacketUnlock(String password, String macr, String manual_address) {
		sendPacket((byte) APF_UNLOCK,
				(byte) 0, // Device type
				manual_address, 
				null, // Exclusion addr
				null, // Exclusion Sub net Mask
				null, // Exclusion gateway
				macr, // Priority Mac address
				password,
				null, // -- Exclusion DevName
				false);  // "No Password" flag
	}
	
	public void sendPacketQueryAdvancedData(String password, String macr) {
		sendPacket((byte) APF_QUERY_ADVANCED_DATA, macr, password, false); 
	}

	public void sendPacketSetup(byte device, String manual_address, String setupAddr,
			String setupMask, String setupGate, String MWmac, String password,
			String devName) {
		sendPacket((byte) APF_SETUP, 
				device, 
				manual_address,
				setupAddr,    //  bytes[14-17] Setting IP
				setupMask,    //  bytes[18-21] Setting Subnet Mask
				setupGate,    //  bytes[22-25] Setting gateway
				MWmac,        //  Priority Mac address
				password, 
				devName,
				false);  // "No Password" flag
	}

	private byte[] makeSendData(byte[] tempbuf, byte command_no, byte device,
			String manualMac, String setupAddr, String setupMask, String setupGate,
			String UWmac, String password, String devName,
			boolean setnoPassword) {
		// clear all buffer
		for (int i = 0; i < BUFSIZE; i++) {
			tempbuf[i] = 0;
		}

		// set Command
		tempbuf[0] = command_no;

		// set transaction id
		tempbuf = set_xid(tempbuf);

		// set Device
		tempbuf[7] = device;

		// set manual Mac address
		if ((command_no == APF_SETUP) || (command_no == APF_AUTH) || (command_no == APF_UNLOCK)) {
			// manualMac must be six two-hex-digit groups joined by ':' or '.', such as
			// 00:11:22:AA:BB:CC. A null or any other form throws.
			tempbuf = set_Mac(tempbuf, manualMac, 8);
		}

		// set Setting IP Address
		if ((command_no == APF_SETUP) && (setupAddr != null)) {
			// All three address fields depend on the IP alone, so SETUP with an IP also needs a
			// non-null mask and gateway.
			tempbuf = set_addr(tempbuf, setupAddr, 14); 
		}

		// set Setting Sub net mask
		if ((command_no == APF_SETUP) && (setupAddr != null)) {
			tempbuf = set_addr(tempbuf, setupMask, 18);
		}

		// set Setting Gate way
		if ((command_no == APF_SETUP) && (setupAddr != null)) {
			tempbuf = set_addr(tempbuf, setupGate, 22);
		}

        if ((command_no == APF_QUERY_ADVANCED_DATA) || (command_no == APF_SETUP)) {
			tempbuf[27] = (byte) 0x50;
		}

		// set Priority Mac Address
		if (UWmac != null) {
			tempbuf = set_Mac(tempbuf, UWmac, 28);
		}

		// set device name
		if (command_no == APF_DISCOVERY || command_no == APF_UNLOCK) {
			// Discovery and unlock always send FROM-PC, whatever devName the caller passed.
			devName = APFP_SEND_DEV_NAME;
		}

		if ((command_no == APF_DISCOVERY || command_no == APF_UNLOCK
				|| command_no == APF_AUTH || command_no == APF_SETUP) && devName != null) { 
			// A name longer than 65 bytes runs on into the password field at 99.
			tempbuf = setStringToByte(tempbuf, devName, 34);
		}

		// set password
		if ((command_no == APF_AUTH && !setnoPassword)
				|| (command_no == APF_UNLOCK && password != null)) {
			// Written as plain text. AUTH expecting a password needs it non-null. Bytes past 114
			// are overwritten by the signature written afterwards.
			tempbuf = setStringToByte(tempbuf, password, 99);
		} else if (command_no == APF_SETUP && password != null) {
			// SETUP expects 32 hex digits, read in pairs into 16 bytes.
			tempbuf = set_Password(tempbuf, password, 99);
		}

		// set APFP characters "IO-DATA"
		tempbuf = setStringToByte(tempbuf, APFP_SIGNATURE, 115);

		return tempbuf;
	}

	private byte[] set_xid(byte[] tempbuf) {

		for (int i = 1; i < 5; i++) {
			Random rnd = new Random();
			// nextInt(256) - 128 spans -128..127, so every byte value can occur.
			tempbuf[i] = (byte) (rnd.nextInt(256) - 128);
		}
		return tempbuf;
	}

	private byte[] setStringToByte(byte[] tempbuf, String str, int index) {
		byte[] bytes = str.getBytes();
		// Copies str.length() bytes of the default-charset encoding with no terminator. The zeroed
		// buffer ends the string, and multi-byte text is cut short.
		for (int i = 0; i < str.length(); i++) {
			tempbuf[i + index] = bytes[i];
		}
		return tempbuf;
	}

	private byte[] set_Mac(byte[] tempbuf, String addr, int setIndex) {
		String[] strAddrr = new String[6];

		if (addr.indexOf(':') >= 0) { // standard mac address xx:xx:xx:xx:xx:xx
										// split mac address to 2 codes by split
										// by ":" pattern
			strAddrr = addr.split(":");
		} else { // split mac address to 2 codes by split by dot, such as
					// xx.xx.xx.xx.xx.xx
			if (addr.indexOf('.') >= 0) {
				strAddrr = addr.split("\\.");
			}
		}

		// convert mac address from hex to bin
		for (int i = 0; i < 6; i++) {
			tempbuf[i + setIndex] = StringtoByte(strAddrr[i]);
		}
		
		return tempbuf;
	}

	private byte[] set_Password(byte[] tempbuf, String password, int setIndex) {

		for (int i = 0; i < 16; i++) {
			tempbuf[i + setIndex] = StringtoByte(password.substring(i * 2, (i + 1) * 2));
		}

		return tempbuf;
	}

	private byte[] set_addr(byte[] tempbuf, String addr, int setIndex) {
		String[] array = addr.split("\\."); 

		// convert string to binary
		for (int i = 0; i < 4; i++) {
			tempbuf[i + setIndex] = Integer.valueOf(array[i]).byteValue();
		}
		
		return tempbuf;
	}

	private byte StringtoByte(String s) {
		return (byte) Integer.parseInt(s.substring(0, 2), 16);
	}

	private void send(byte[] tempbuf) {
		// Destination "host:port": the system property magicalfinder.destination, by default the
		// broadcast address on this port.
		String dest = System.getProperty("magicalfinder.destination", "255.255.255.255:" + port);
		int colon = dest.lastIndexOf(':');
		InetSocketAddress addr = new InetSocketAddress(dest.substring(0, colon), Integer.parseInt(dest.substring(colon + 1)));
		DatagramPacket packet;
		DatagramSocket socket = null;
		// UDP reports no delivery, so repeating raises the chance that one copy arrives. An
		// IOException is swallowed and never reaches the caller.
		try {
			packet = new DatagramPacket(tempbuf, 0, tempbuf.length, addr);
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			// the packet is broadcast three times
			socket.send(packet);
			socket.send(packet);
			socket.send(packet);
		} catch (IOException e) {
			// nop
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

}
