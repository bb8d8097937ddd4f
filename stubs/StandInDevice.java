// A stand-in for one embedded network device (the real ones can't be had here), for the stand-in LAN
// (stubs/lan). It answers the library's invite, beep, reboot and config packets on UDP, takes a
// firmware upgrade over TCP and serves a plain page over HTTP, every answer computed from what it
// received and its current settings.
// Usage: java stubs/StandInDevice.java IP MAC MODEL GROUP PORT

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInDevice {

	String IP;
	byte[] MAC = new byte[6];
	String model;
	String hostName = "stand-in";
	boolean DHCP = false;
	String mask = "255.0.0.0";
	String gateway = "127.0.0.1";
	byte kernelMajor = 2, kernelMinor = 6;
	String APName = "stand-in-ap";
	int port;

	ServerSocket upgradeServer;
	HttpServer web;

	public static void main(String[] args) throws Exception {

		StandInDevice device = new StandInDevice();
		device.IP = args[0];
		String[] MAC = args[1].split(":");
		for (int i = 0; i < 6; i++) {
			device.MAC[i] = (byte) Integer.parseInt(MAC[i], 16);
		}
		device.model = args[2];
		device.port = Integer.parseInt(args[4]);

		// address reuse, on the port of every address, to get the invites and the broadcasts
		MulticastSocket socket = new MulticastSocket(device.port);
		socket.joinGroup(new InetSocketAddress(args[3], 0), null);
		device.listen();
		device.say("listening, " + device.model + " " + args[1]);

		byte[] buf = new byte[300];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);
			device.receive(socket, packet);
		}
	}

	void say(String line) {
		System.out.println("device " + IP + ": " + line);
	}

	static byte[] address(String address) throws IOException {
		return InetAddress.getByName(address).getAddress();
	}

	static String address(byte[] packet, int offset) {
		return (packet[offset] & 0xFF) + "." + (packet[offset + 1] & 0xFF) + "." + (packet[offset + 2] & 0xFF) + "." + (packet[offset + 3] & 0xFF);
	}

	// the text at offset, up to its first zero or the end of its field
	static String text(byte[] packet, int offset, int length) {
		int end = offset;
		while (end < offset + length && packet[end] != 0) {
			end++;
		}
		return new String(packet, offset, end - offset);
	}

	static void put(byte[] packet, int offset, byte[] bytes, int length) {
		System.arraycopy(bytes, 0, packet, offset, Math.min(bytes.length, length));
	}

	void receive(MulticastSocket socket, DatagramPacket packet) throws IOException {

		byte[] in = packet.getData();
		if (packet.getLength() < 300) {
			return;
		}
		if (in[0] == 0x02) {
			DatagramPacket answer = new DatagramPacket(answer(in), 300, packet.getAddress(), port);
			socket.send(answer);
			return;
		}
		for (int i = 0; i < 6; i++) {
			if (in[28 + i] != MAC[i]) {
				return;
			}
		}
		// name and password at 71, up to the host name at 90
		boolean allowed = text(in, 71, 19).equals("admin admin");
		if (in[0] == 0x07) {
			say("beep beep beep");
		} else if ((in[0] == 0x05 || in[0] == 0x00) && !allowed) {
			say("refused: wrong name or password");
		} else if (in[0] == 0x05) {
			say("rebooting");
		} else if (in[0] == 0x00) {
			config(in);
		}
	}

	byte[] answer(byte[] invite) throws IOException {

		byte[] answer = new byte[300];
		answer[0] = 0x01;
		answer[1] = invite[1];
		answer[2] = invite[2];
		answer[3] = 80;
		answer[4] = 71;
		put(answer, 12, address(IP), 4);
		put(answer, 24, address(gateway), 4);
		put(answer, 28, MAC, 6);
		put(answer, 44, model.getBytes(), 16);
		put(answer, 90, hostName.getBytes(), 16);
		answer[106] = (byte) (DHCP ? 1 : 0);
		answer[108] = kernelMinor;
		answer[109] = kernelMajor;
		put(answer, 110, APName.getBytes(), 126);
		put(answer, 236, address(mask), 4);
		return answer;
	}

	void config(byte[] in) throws IOException {

		String newIP = address(in, 16);
		DHCP = newIP.equals("0.0.0.0");
		gateway = address(in, 24);
		hostName = text(in, 90, 16);
		mask = address(in, 236);
		say("new settings from " + address(in, 20) + ": IP " + (DHCP ? "by DHCP" : newIP) + ", mask " + mask + ", gateway " + gateway + ", host name " + hostName);
		if (!DHCP && !newIP.equals(IP)) {
			IP = newIP;
			listen();
			say("moved here");
		}
	}

	// the firmware upgrade on TCP and the page on HTTP, on the current IP
	void listen() throws IOException {

		if (upgradeServer != null) {
			upgradeServer.close();
			web.stop(0);
		}
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(IP));
		upgradeServer = server;
		new Thread() {
			public void run() {
				while (!server.isClosed()) {
					try (Socket socket = server.accept()) {
						upgrade(socket);
					} catch (Exception e) {
						if (!server.isClosed())
							say("upgrade failed: " + e);
					}
				}
			}
		}.start();

		web = HttpServer.create(new InetSocketAddress(IP, 80), 0);
		web.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] page = (model + "\nIP " + IP + "\nMAC " + String.format("%02X:%02X:%02X:%02X:%02X:%02X", MAC[0], MAC[1], MAC[2], MAC[3], MAC[4], MAC[5]) + "\nhost name " + hostName + "\n").getBytes();
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			}
		});
		web.start();
	}

	void upgrade(Socket socket) throws Exception {

		socket.setTcpNoDelay(true);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

		// the login: the firmware's length low byte first at 32..35
		byte[] login = new byte[40];
		in.readFully(login);
		int length = (login[32] & 0xFF) | (login[33] & 0xFF) << 8 | (login[34] & 0xFF) << 16 | (login[35] & 0xFF) << 24;
		if (length == 0) {
			out.write("E001".getBytes());
			say("upgrade refused: no firmware");
			return;
		}
		out.write('K');

		// each segment of 512 and the remainder, acked with one byte
		byte[] segment = new byte[512];
		int received = 0;
		while (received < length) {
			int size = Math.min(512, length - received);
			in.readFully(segment, 0, size);
			sha256.update(segment, 0, size);
			received += size;
			out.write('K');
		}

		// the end, twice: still upgrading, then done
		in.readFully(new byte[2]);
		out.write("S001".getBytes());
		in.readFully(new byte[2]);
		out.write("S002".getBytes());

		StringBuilder hex = new StringBuilder();
		for (byte b : sha256.digest()) {
			hex.append(String.format("%02x", b));
		}
		say("firmware received, " + received + " bytes, SHA-256 " + hex);
	}
}
