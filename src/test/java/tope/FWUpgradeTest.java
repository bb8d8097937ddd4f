/*
 * Checks FWUpgrade's upgrade sequence over loopback TCP. A FutureTask peer accepts on the test's
 * server socket and follows the login, the segmented transfer and the two-step end. Meanwhile the
 * test thread calls connect, login, transfer and end in that order. The peer returns the login and
 * the bytes it read, so assertions compare them afterwards.
 */
package tope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

// The test plays the device's upgrade peer on a ServerSocket of its own.
public class FWUpgradeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// a peer that waits for bytes that never come fails the test instead of hanging it
	@Rule
	public Timeout timeout = Timeout.seconds(20);

	ServerSocket server;
	FWUpgrade upgrade;

	@Before
	public void listen() throws Exception {
		// Port 0 lets the system pick a free port, which connect reads back with getLocalPort.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	}

	@After
	public void close() throws Exception {
		// Both checks cover a test that stopped before any connection was made.
		if (upgrade != null && upgrade.socket != null)
			upgrade.socket.close();
		server.close();
	}

	File firmware(int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding with the size makes the contents repeatable for a given size.
		new Random(size).nextBytes(bytes);
		File file = folder.newFile();
		Files.write(file.toPath(), bytes);
		return file;
	}

	// accepts one upgrade: answers the login, acks each segment, then answers S001 and endAnswer to the ends;
	// gives the login and the bytes received
	FutureTask<byte[][]> peer(final String loginAnswer, final String endAnswer) {
		FutureTask<byte[][]> task = new FutureTask<byte[][]>(new Callable<byte[][]>() {
			public byte[][] call() throws Exception {
				Socket socket = server.accept();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				byte[] login = new byte[40];
				in.readFully(login);
				out.write(loginAnswer.getBytes());
				// The length is little-endian at bytes 32..35 of the 40-byte login, and the loop
				// reads that many bytes: full 512-byte segments, then the remainder, each acked
				// with one byte.
				int length = (login[32] & 0xFF) | (login[33] & 0xFF) << 8 | (login[34] & 0xFF) << 16 | (login[35] & 0xFF) << 24;
				byte[] received = new byte[length];
				for (int offset = 0; offset < length; offset += 512) {
					in.readFully(received, offset, Math.min(512, length - offset));
					out.write('A');
				}
				in.readFully(new byte[2]);
				out.write("S001".getBytes());
				in.readFully(new byte[2]);
				out.write(endAnswer.getBytes());
				return new byte[][] { login, received };
			}
		});
		new Thread(task).start();
		return task;
	}

	FWUpgrade connect(File firmware) throws Exception {
		upgrade = new Tope(55955, "239.255.0.1").FWUpgrade(firmware.getPath(), "127.0.0.1");
		assertTrue(upgrade.upgradeConnect(server.getLocalPort()));
		return upgrade;
	}

	@Test
	public void firmwareIsSentWholeAfterItsLength() throws Exception {
		// 150 * 512 + 300 = 77100 = 0x12D2C, so the login must carry 2C 2D 01 00, and the peer
		// reads 150 full segments plus one of 300, sending 151 acks.
		File file = firmware(150 * 512 + 300);
		FutureTask<byte[][]> peer = peer("K", "S002");
		connect(file);
		assertTrue(upgrade.upgradeLogin());
		assertTrue(upgrade.upgradeTransfer());
		assertTrue(upgrade.upgradeEnd());
		// get waits for the peer thread and rethrows its failure if it read short or hit EOF.
		byte[][] received = peer.get(5, TimeUnit.SECONDS);
		assertArrayEquals(new byte[] { (byte) 0x2C, (byte) 0x2D, 0x01, 0x00 }, Arrays.copyOfRange(received[0], 32, 36));
		assertArrayEquals(Files.readAllBytes(file.toPath()), received[1]);
	}

	@Test
	public void aRefusedLoginAndAnErrorAtTheEndFail() throws Exception {
		peer("REFUSED", "S002");
		assertFalse(connect(firmware(100)).upgradeLogin());
		// Closing this socket gives the first peer, blocked waiting for 100 firmware bytes, an
		// EOF, so its thread ends before the second peer accepts on the same server; @After only
		// closes the socket of the last connect.
		upgrade.socket.close();

		peer("K", "E999");
		connect(firmware(100));
		assertTrue(upgrade.upgradeLogin());
		assertTrue(upgrade.upgradeTransfer());
		assertFalse(upgrade.upgradeEnd());
	}
}
