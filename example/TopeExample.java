// The example that starts the library: one command a line from standard input.
// Usage: java -cp target/classes example/TopeExample.java NIC_IP GROUP PORT
// Commands: invite, list, locate N, reboot N NAME PASSWORD,
// config N NAME PASSWORD DHCP IP MASK GATEWAY HOSTNAME, web N, upgrade N FILE PORT

import java.io.BufferedReader;
import java.io.InputStreamReader;

import tope.DeviceListChangeListener;
import tope.FWUpgrade;
import tope.Tope;

public class TopeExample {

	public static void main(String[] args) throws Exception {

		final Tope tope = new Tope(Integer.parseInt(args[2]), args[1]);
		tope.setNICIP(args[0]);
		tope.getUDPServer().setOnDeviceListChangeListener(new DeviceListChangeListener() {
			public void listChange() {
				System.out.println(tope.getDevice().size() + " devices known");
			}
		});
		new Thread() {
			public void run() {
				try {
					tope.UDPServerStart();
				} catch (Exception e) {
					System.out.println("receive: " + e);
					System.exit(1);
				}
			}
		}.start();
		// no answer is lost before the receive socket is bound
		while (Tope.recevieSocket == null || !Tope.recevieSocket.isBound()) {
			Thread.sleep(10);
		}

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null) {
			String[] words = line.trim().split("\\s+");
			try {
				run(tope, words);
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		Tope.recevieSocket.close();
		System.exit(0);
	}

	static void run(Tope tope, String[] words) throws Exception {

		switch (words[0]) {
		case "":
			break;
		case "invite":
			tope.invite();
			break;
		case "list":
			tope.showAllDevice();
			break;
		case "locate":
			tope.locate(Integer.parseInt(words[1]));
			break;
		case "reboot":
			tope.reboot(Integer.parseInt(words[1]), words[2], words[3]);
			break;
		case "config":
			tope.config(Integer.parseInt(words[1]), words[2], words[3], Boolean.parseBoolean(words[4]), words[5], words[6], words[7], words[8]);
			break;
		case "web":
			tope.openWeb(Integer.parseInt(words[1]));
			break;
		case "upgrade":
			FWUpgrade upgrade = tope.FWUpgrade(words[2], tope.getDevice().get(Integer.parseInt(words[1])).getIP());
			// each step only after the one before it succeeded
			boolean done = step("connect", upgrade.upgradeConnect(Integer.parseInt(words[3])))
					&& step("login", upgrade.upgradeLogin())
					&& step("transfer", upgrade.upgradeTransfer())
					&& step("end", upgrade.upgradeEnd());
			break;
		default:
			System.out.println("unknown command: " + words[0]);
		}
	}

	static boolean step(String name, boolean result) {

		System.out.println("upgrade " + name + ": " + result);
		return result;
	}
}
