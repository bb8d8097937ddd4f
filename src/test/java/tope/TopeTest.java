/*
 * Exercises Tope's UDP discovery and command broadcasts against two multicast sockets that act as
 * devices. The group socket catches invites, and the device socket catches commands on the port
 * and sends hand-built answers, which the receiver thread turns into Device entries. The
 * listener's semaphore lets each test wait for list changes and count them. Tope.recevieSocket is
 * static, so start() waits for a fresh bind and stop() clears it. Command tests run discover()
 * first, so device index 0 is the answer from 127.0.0.2.
 */
package tope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs inside the stand-in LAN (stubs/lan): the test plays the devices with a socket on the port.
public class TopeTest {

	static final int PORT = 55954;
	static final String GROUP = "239.255.0.1";
	static final byte[] MAC = { 0x02, 0x00, 0x00, 0x00, 0x00, (byte) 0xAB };

	Tope tope;
	Thread receiver;
	MulticastSocket device;
	MulticastSocket group;
	Semaphore changes = new Semaphore(0);

	@Before
	public void start() throws Exception {
		// the devices: one socket on the port for the broadcasts, one bound to the group for the invites
		device = new MulticastSocket(PORT);
		// With a 5000 ms timeout, a receive that gets no packet throws instead of hanging the
		// test.
		device.setSoTimeout(5000);
		// MulticastSocket enables address reuse before binding, so this socket and the device
		// socket can share PORT.
		group = new MulticastSocket(new InetSocketAddress(GROUP, PORT));
		group.joinGroup(InetAddress.getByName(GROUP));
		group.setSoTimeout(5000);
		tope = new Tope(PORT, GROUP);
		tope.setNICIP("127.0.0.1");
		tope.getUDPServer().setOnDeviceListChangeListener(new DeviceListChangeListener() {
			public void listChange() {
				changes.release();
			}
		});
		receiver = new Thread() {
			public void run() {
				try {
					tope.UDPServerStart();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		receiver.start();
		// The socket is created on the receiver thread, so this loop polls until it is bound; an
		// answer sent right after start() is then not lost.
		while (Tope.recevieSocket == null || !Tope.recevieSocket.isBound())
			Thread.sleep(10);
	}

	@After
	public void stop() throws Exception {
		Tope.recevieSocket.close();
		receiver.join(5000);
		// A closed DatagramSocket still reports isBound() as true, so the field is cleared;
		// otherwise the next start() would pass its wait before the new socket is bound.
		Tope.recevieSocket = null;
		device.close();
		group.close();
	}

	// the answer of a device at 127.0.0.IP, in the layout that Packet's getters read
	byte[] answer(int ip, String model) {
		// Bytes 3 and 4 are the pair whose change makes a packet unsigned. Byte 106 = 1 turns DHCP
		// on, and minor 6 at 108 with major 2 at 109 reads back as kernel "V2.6".
		byte[] answer = new byte[300];
		answer[0] = 0x01;
		answer[3] = 80;
		answer[4] = 71;
		System.arraycopy(new byte[] { 127, 0, 0, (byte) ip }, 0, answer, 12, 4);
		System.arraycopy(new byte[] { 127, 0, 0, 1 }, 0, answer, 24, 4);
		System.arraycopy(MAC, 0, answer, 28, 6);
		System.arraycopy(model.getBytes(), 0, answer, 44, model.length());
		System.arraycopy("arm-1".getBytes(), 0, answer, 90, 5);
		answer[106] = 1;
		answer[108] = 6;
		answer[109] = 2;
		System.arraycopy("ap-one".getBytes(), 0, answer, 110, 6);
		System.arraycopy(new byte[] { (byte) 255, (byte) 255, (byte) 255, 0 }, 0, answer, 236, 4);
		return answer;
	}

	void send(byte[] answer) throws Exception {
		device.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), PORT));
	}

	byte[] receive(MulticastSocket socket) throws Exception {
		// The buffer is larger than 300 and the copy keeps only the received length, so a longer
		// command fails the length check instead of being cut to 300.
		DatagramPacket packet = new DatagramPacket(new byte[400], 400);
		socket.receive(packet);
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

	void awaitChange() throws Exception {
		// Each listChange releases one permit, so each call consumes exactly one notification.
		assertTrue("listChange() was not called", changes.tryAcquire(5, TimeUnit.SECONDS));
	}

	// invite, then answer as the device at 127.0.0.2
	void discover() throws Exception {
		tope.invite();
		// Reading the invite here keeps it from staying queued on the group socket.
		receive(group);
		send(answer(2, "SD-100"));
		awaitChange();
	}

	@Test
	public void inviteIsMulticastAndTheAnswerBecomesADevice() throws Exception {
		tope.invite();
		byte[] invite = receive(group);
		assertEquals(300, invite.length);
		assertArrayEquals(new byte[] { 0x02, 0x01, 0x06, 0x00, (byte) 0x92, (byte) 0xda }, Arrays.copyOf(invite, 6));

		send(answer(2, "SD-100"));
		awaitChange();
		assertEquals(1, Tope.devices.size());
		Device found = Tope.devices.get(0);
		assertEquals("SD-100", found.getModelName());
		assertEquals("127.0.0.2", found.getIP());
		assertEquals("02:00:00:00:00:AB", found.getMAC());
		assertEquals("arm-1", found.getHostName());
		assertEquals("V2.6", found.getKernel());
		assertEquals("ap-one", found.getAPInfo());
		assertEquals("255.255.255.0", found.getSubnetMask());
		assertEquals("127.0.0.1", found.getGateway());
		assertTrue(found.getDHCPStatus());
	}

	@Test
	public void aRepeatedAnswerAndAnUnsignedPacketAddNoDevice() throws Exception {
		discover();
		send(answer(2, "SD-100"));
		byte[] unsigned = answer(4, "SD-400");
		// With one signature byte changed, this packet must not become a device.
		unsigned[4] = 72;
		send(unsigned);
		send(answer(3, "SD-300"));
		awaitChange();
		assertEquals(0, changes.availablePermits());
		assertEquals(2, Tope.devices.size());
		assertEquals("127.0.0.3", Tope.devices.get(1).getIP());
	}

	@Test
	public void showAllDevicePrintsARowPerDevice() throws Exception {
		discover();
		PrintStream out = System.out;
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		// Output is captured for the table and restored in finally, even if showAllDevice throws.
		System.setOut(new PrintStream(table));
		try {
			tope.showAllDevice();
		} finally {
			System.setOut(out);
		}
		// (?s) lets .* cross lines; a row must begin on a new line with index 0, followed by the
		// model, IP and MAC separated by spaces.
		assertTrue(table.toString(), table.toString().matches("(?s).*\n0 +SD-100 +127\\.0\\.0\\.2 +02:00:00:00:00:AB .*"));
	}

	// the type byte, the device's IP at 12 and MAC at 28
	void assertCommand(int type, byte[] command) {
		assertEquals(300, command.length);
		assertEquals(type, command[0]);
		assertArrayEquals(new byte[] { 127, 0, 0, 2 }, Arrays.copyOfRange(command, 12, 16));
		assertArrayEquals(MAC, Arrays.copyOfRange(command, 28, 34));
	}

	@Test
	public void locateBroadcastsABeep() throws Exception {
		discover();
		tope.locate(0);
		assertCommand(0x07, receive(device));
	}

	@Test
	public void rebootBroadcastsNameAndPassword() throws Exception {
		discover();
		tope.reboot(0, "admin", "secret");
		byte[] reboot = receive(device);
		assertCommand(0x05, reboot);
		// Name and password sit at 71, joined by one space, taking 12 bytes for "admin secret",
		// with a zero at 83 ending the text.
		assertEquals("admin secret", new String(reboot, 71, 12));
		assertEquals(0, reboot[83]);
	}

	@Test
	public void configBroadcastsTheNewSettings() throws Exception {
		discover();
		tope.config(0, "admin", "admin", false, "127.0.0.9", "255.255.0.0", "127.0.0.5", "arm-2");
		byte[] config = receive(device);
		assertEquals(0x00, config[0]);
		assertArrayEquals(MAC, Arrays.copyOfRange(config, 28, 34));
		assertEquals("admin admin", new String(config, 71, 11));
		assertArrayEquals(new byte[] { 127, 0, 0, 9 }, Arrays.copyOfRange(config, 16, 20));
		assertArrayEquals(new byte[] { 127, 0, 0, 1 }, Arrays.copyOfRange(config, 20, 24));
		assertArrayEquals(new byte[] { 127, 0, 0, 5 }, Arrays.copyOfRange(config, 24, 28));
		assertEquals("arm-2", new String(config, 90, 5));
		assertArrayEquals(new byte[] { (byte) 255, (byte) 255, 0, 0 }, Arrays.copyOfRange(config, 236, 240));
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF }, Arrays.copyOfRange(config, 254, 256));

		tope.config(0, "admin", "admin", true, "127.0.0.9", "255.255.0.0", "127.0.0.5", "arm-2");
		// With DHCP true, the IP field at 16 is all zero even though an IP was passed.
		assertArrayEquals(new byte[4], Arrays.copyOfRange(receive(device), 16, 20));
	}
}
