/*
 * Collects discovery replies on a UDP port in a background ServerThread. receivePacket starts the
 * thread, which opens the shared socket and reads 132-byte datagrams until about nine seconds pass
 * or a stop is requested. It accepts only known reply codes carrying the signature at offset 115,
 * and appends ten strings per accepted reply to strList. stop sets a lock-guarded flag, joins the
 * thread and closes the socket. A Thread can be started only once, so each instance serves a
 * single receive session.
 */
package jp.wellavio.magicalfinder;

import android.os.Process;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;

public class ReceivePacket {
	static final int APF_DISCOVER = 0;
	static final int APF_REPLY = 1;
	static final int APF_SETUP = 2;
	static final int APF_AUTH = 3;
	static final int APF_UNLOCK = 4;
	static final int APF_RR_REPLY = 5;
	static final int APF_RA_REPLY = 6;
	static final int APF_LANDISK_REPLY = 7;
	static final int APF_WAP_REPLY = 16;
	static final int APF_WRT_REPLY = 17;
	static final int APF_WCB_REPLY = 18;
	static final int APF_WRP_REPLY = 19;
	static final int APF_RT_REPLY = 20;
	static final int APF_NAS_REPLY = 21;
	static final int APF_IPCAM_REPLY = 22;
	static final int APF_STB_REPLY = 23;
	static final int APF_IPTUNER_REPLY = 24;
	static final int APF_VPNBOX_REPLY = 25;
	static final int APF_WIRED_DEVICE_REPLY = 26;
	/**
	 * The receive loop runs while elapsed time is under WAIT_TIME - 1000, that is 9000 ms.
	 */
	static final int WAIT_TIME = 10000;
	static final int DEFAULT_PORT = 51065;
	static final int BUFSIZE = 132;
	int port;
	DatagramSocket recvSocket;
	ServerThread thread = null;
	/**
	 * Read and written only through synchronized accessors, so the flag set by stop is seen by the
	 * worker thread.
	 */
	boolean isStop = false;

	/**
	 * Constructor
	 */
	public ReceivePacket() {
		thread = new ServerThread(DEFAULT_PORT);
	}

	/**
	 * Constructor
	 * 
	 * @param portnumber
	 *            port number
	 * 
	 */
	public ReceivePacket(int portnumber) {
		thread = new ServerThread(portnumber);
	}

	@Override
	public void finalize() {
		_closeSocket();
	}

	/**
	 * If a socket is already open, it is kept and true is returned even when portnumber differs;
	 * false means socket creation failed.
	 */
	public boolean openSocket(int portnumber) {

		return _openSocket(portnumber);

	}

	public void closeSocket() {

		_closeSocket();

	}

	public void receivePacket() {
		thread.start();
	}

	public void stop() {

		_threadInterrupt();

	}

	public ArrayList<String> getData() {
		// Returns the thread's own list, which the thread keeps appending to while it runs.
		return thread.strList;

	}

	public boolean receiveStatus() {
		return thread.receiveFlag;

	}

	public boolean isThreadAlive() {
		return thread.isAlive();
	}

	private synchronized boolean _openSocket(int portnumber) {

		try {
			if (recvSocket == null) {
				recvSocket = new DatagramSocket(portnumber);
			}
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private synchronized void _closeSocket() {

		if (recvSocket != null) {
			recvSocket.close();
			recvSocket = null;
		}

	}

	private synchronized boolean isServerThreadStop() {

		return isStop;
		
	}
	private synchronized void setServerThreadStop(boolean flag) {

		this.isStop = flag;

	}

	/**
	 * Order matters: the flag ends the loop within one 500 ms receive timeout, join waits for
	 * that, and only then is the socket closed.
	 */
	private void _threadInterrupt() {
		setServerThreadStop(true);
		try {
			thread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
		_closeSocket();
	}
	

	class ServerThread extends Thread {
		int port;
		boolean receiveFlag = false;
		ArrayList<String> strList = new ArrayList<String>();

		public ServerThread(int portnumber) {
			port = portnumber;
		}

		@Override
		public void run() {
			// If the port cannot be bound, the thread ends at once, leaving the list empty and
			// receiveFlag false.
			if (!_openSocket(port))
				return;

			// change CPU priority
			Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);

			byte[] buf = new byte[BUFSIZE];

			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			Date startTime = new Date();

			while (getElapsedTime(startTime) < WAIT_TIME - 1000 && !isServerThreadStop()) {

				// process order
				// #1 wait until a packet is received
				// #2 check the signature. EXCEPTION: SocketTimeoutException if
				// there is no packet for 0.5 sec.
				// #3 extract the data from the packet
				try {
					// The short timeout makes receive return at least twice a second, so the stop
					// flag and the deadline are rechecked even when no packets arrive.
					recvSocket.setSoTimeout(500);
					recvSocket.receive(packet);
				} catch (SocketTimeoutException e1) {
					if (isServerThreadStop()) {
						_closeSocket();
						return;
					}
					continue;
				} catch (InterruptedIOException e1) {
				    _closeSocket();
					return;
				} catch (Exception e1) {
				    _closeSocket();
					return;
				}

				// check the signature, return to while loop if it's not Magical
				// Finder packet
				String signature = new String(buf, 115, 7);
				int cmd = bytetoint(buf[0]);
				// Unknown commands and packets without the signature are skipped without adding
				// anything, so the list size stays a multiple of ten.
				if (!checkReply(cmd, signature)) {
					continue;
				}

				// Record layout, ten entries in order: buf[5] hex, command decimal, address from
				// bytes 14-17, mask 18-21, gateway 22-25, MAC 28-33, name, mode, password bytes
				// 99-114 as hex, buf[7] hex.
				String s = bytetoString(buf[5]);
				strList.add(s);
				s = String.valueOf(cmd);
				strList.add(s);

				s = getAddr(buf[14], buf[15], buf[16], buf[17]);
				strList.add(s);

				s = getAddr(buf[18], buf[19], buf[20], buf[21]);
				strList.add(s);

				s = getAddr(buf[22], buf[23], buf[24], buf[25]);
				strList.add(s);

				String macAddr = bytetoString(buf[28]) + ":"
						+ bytetoString(buf[29]) + ":" + bytetoString(buf[30])
						+ ":" + bytetoString(buf[31]) + ":"
						+ bytetoString(buf[32]) + ":" + bytetoString(buf[33]);
				strList.add(macAddr);

				// device name field: 65 bytes from offset 34
				String dev = new String(buf, 34, 65);
				// String.trim strips characters up to U+0020, which includes NUL padding, so a
				// short name in the zero-filled field comes back without trailing zeros.
				ReturnStringValue retval = splitDevName(dev, cmd);

				strList.add(retval.strDevName);
				strList.add(retval.strDevMode);

				// get password
				s = "";
				boolean noPass = true;
				// The 16 bytes become 32 hex characters; when every byte is 0xFF, the placeholder
				// string is stored instead.
				for(int i = 99; i < 115; i++){
					s+=bytetoString(buf[i]);
					if (buf[i] != (byte)0xff) {
						noPass = false;
					}
				}
				if (noPass) {
					s = "Base64-encorded-password";
				}
				strList.add(s);

				// add status
				s = bytetoString(buf[7]);

				strList.add(s);

				// Set once any accepted reply has been stored; it stays true for the rest of the
				// session.
				receiveFlag = true;

			}
			_closeSocket();
		}

		private String getAddr(byte i, byte j, byte k, byte l) {
			return String.valueOf(bytetoint(i)) + "." + bytetoint(j) + "."
					+ bytetoint(k) + "." + bytetoint(l);
		}

		private String bytetoString(byte bt) {
			// Two uppercase hex digits per byte: 0x0A gives "A", padded to "0A"; byte -1 becomes
			// 255 and gives "FF".
			String str = Integer.toHexString(bytetoint(bt)).toUpperCase();
			if (str.length() == 1) {
				str = "0" + str;
			}
			return str;
		}

		private int bytetoint(byte bt) {
			// Masking turns Java's signed byte into 0-255, so -1 becomes 255.
			return bt & 0xff;
		}

		private class ReturnStringValue {
			String strDevName;
			String strDevMode;
		}

		/*
		 * For LANDISK and NAS replies the name field may carry a mode after
		 * '@' or '?'; it is split into device name and mode.
		 */
		private ReturnStringValue splitDevName(String name, int cmd) {
			ReturnStringValue retval = new ReturnStringValue();

			String[] strs;
			String mode;

			if ((cmd != APF_LANDISK_REPLY)
					&& (cmd != APF_NAS_REPLY)) {
			    retval.strDevName = name.trim();
				retval.strDevMode = "";
			} else {
				// Only LANDISK and NAS replies are split. "NAS1@RAID1" gives name "NAS1" and mode
				// "RAID1"; "NAS1?X" gives mode "?X". If both marks appear, '@' wins, and only the
				// piece after the first mark is used.
				if (name.indexOf('@') < 0 && name.indexOf('?') < 0) {
				    retval.strDevName = name.trim();
					retval.strDevMode = "";
				} else {
					if (name.indexOf('@') > -1) {
						strs = name.split("@", -1);
						retval.strDevMode = "";
					} else // PRM
					{
						strs = name.split("\\?", -1);
						retval.strDevMode = "?";
					}
					retval.strDevName = strs[0];
					mode = strs[1];
					retval.strDevMode += mode.trim();
				}
			}
			return retval;
		}

		/**
		 * Only the listed reply codes pass, and only with the "IO-DATA" signature. Request codes
		 * such as discovery (0) fail, so discovery packets arriving on this port are skipped.
		 */
		private boolean checkReply(int cmd, String signature) {
			switch (cmd) {
			case APF_NAS_REPLY:
			case APF_IPCAM_REPLY:
			case APF_STB_REPLY:
			case APF_IPTUNER_REPLY:
			case APF_WIRED_DEVICE_REPLY:
			case APF_REPLY:
			case APF_RR_REPLY:
			case APF_RA_REPLY:
			case APF_WAP_REPLY:
			case APF_WRT_REPLY:
			case APF_LANDISK_REPLY:
			case APF_WCB_REPLY:
			case APF_WRP_REPLY:
			case APF_RT_REPLY:
			case APF_VPNBOX_REPLY:
				return signature.equals("IO-DATA");
			default:
				return false;
			}
		}
	}

	/**
	 * Wall-clock milliseconds since startTime.
	 */
	private long getElapsedTime(Date startTime) {
		return new Date().getTime() - startTime.getTime();
	}

}
