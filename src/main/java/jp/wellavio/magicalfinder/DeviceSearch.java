/*
 * Finds devices on the network by starting a UDP listener, sending a discovery packet about once a
 * second for ten seconds, then turning the listener's flat string list into device records.
 * Records are filtered by reply type and deduplicated by MAC address.
 */
package jp.wellavio.magicalfinder;

import java.util.ArrayList;
import java.util.List;

public class DeviceSearch {

	public static class DeviceInfo{
		public int Type;
        public String IPAddress;
		public String MACAddress;
		public String DeviceID;
		public String Name;
	}

	/**
	 * queriesType is matched by substring, so one string can hold several tokens: with
	 * "MF\TYPE_21\MF\TYPE_7\", a reply of type 21 builds "MF\TYPE_21\", which is found, and the
	 * reply is kept; "MF\ANY\" keeps every reply.
	 */
	public static List<DeviceInfo> Search(String queriesType) {
		List<DeviceInfo> devList = new ArrayList<DeviceInfo>();

		SendPacket sender = new SendPacket();
		ReceivePacket receiver = new ReceivePacket();

		receiver.receivePacket();

		try {
			// The pause gives the receiver thread time to open its socket before the first packet
			// goes out, so early replies are not lost.
			Thread.sleep(100);
		} catch (InterruptedException e1) {
		}

		for (int i = 0; i < 10; i++){
			try {
				sender.sendPacket();
			} catch (Exception e) {
				break;
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}

		ArrayList<String> list = new ArrayList<String>();
		if(receiver.receiveStatus()){
			list=receiver.getData();
		}
		receiver.stop();

		// each reply occupies 10 consecutive entries in the list
		for (int i = 0; i < list.size() / 10 ; i++) {
			DeviceInfo info = new DeviceInfo();

			// Within each ten-entry record, entry 5 is the MAC, 2 the IP address, 6 the name and 1
			// the reply command code.
			info.MACAddress = list.get(i * 10 + 5);
			info.IPAddress = list.get(i * 10 + 2);
			info.DeviceID = "";
			info.Name = list.get(i * 10 + 6);
			info.Type = Integer.valueOf(list.get(i * 10 + 1));

			if (queriesType.contains("MF\\TYPE_" + info.Type + "\\") || queriesType.contains("MF\\ANY\\")) {

				// Repeated broadcasts bring repeated replies, so only the first record for each
				// MAC address is kept.
				boolean isExist = false;
				for (DeviceInfo devinfo : devList) {
					if (devinfo.MACAddress.equals(info.MACAddress)) {
						isExist = true;
					}
				}

				if (!isExist) {
					devList.add(info);
				}
			}

		}

		return devList;
	}
}
