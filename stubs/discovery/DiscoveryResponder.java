// Stands in for the NAS's answer to magicalfinder UDP discovery (the I-O DATA style "IO-DATA"
// 132-byte protocol): a LANDISK (type 7) reply for the stand-in NAS at 127.0.0.1.
// Run: java DiscoveryResponder.java [listen port, default 51066]. The app sends to it when the
// system property magicalfinder.destination is 127.0.0.1:51066; the reply goes to the
// requester's address, port 51065, where the app listens.
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DiscoveryResponder {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 51066;
		byte[] reply = new byte[132];
		reply[0] = 7; // APF_LANDISK_REPLY
		byte[] ip = {127, 0, 0, 1};
		System.arraycopy(ip, 0, reply, 14, 4);
		byte[] mac = {0x00, (byte) 0xA0, (byte) 0xB0, 0x12, 0x34, 0x56};
		System.arraycopy(mac, 0, reply, 28, 6);
		byte[] name = "FOTOCLIP-NAS".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(name, 0, reply, 34, name.length);
		for (int i = 99; i < 115; i++) reply[i] = (byte) 0xFF; // no password
		System.arraycopy("IO-DATA".getBytes(StandardCharsets.US_ASCII), 0, reply, 115, 7);

		DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		byte[] buf = new byte[132];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			s.receive(p);
			if (p.getLength() != 132 || buf[0] != 0) continue; // APF_DISCOVERY only
			System.arraycopy(buf, 1, reply, 1, 4); // transaction id
			s.send(new DatagramPacket(reply, reply.length, p.getAddress(), 51065));
		}
	}
}
