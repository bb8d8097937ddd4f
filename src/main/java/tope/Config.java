/*
 * Fills the configuration packet of the device at a given index in Tope.devices with the settings,
 * taking its MAC from the device's stored reply, then broadcasts it on the shared port.
 */
package tope;

import java.io.IOException;
import java.net.DatagramPacket;

public class Config {

	public static void sentConfigPacket(int device, String name, String password, boolean dhcp, String ip, String mask, String gateway, String hostname) throws IOException {
		
		Packet configPacket = Tope.devices.get(device).getPacket();
		
		configPacket.initConfigPacket(name, password, dhcp, ip, mask, gateway, hostname);
		
		DatagramPacket sendp = new DatagramPacket(configPacket.getConfigPacket(), configPacket.getConfigPacket().length, Tope.broadcastAddress, Tope.port);
		
		Tope.sendSocket.send(sendp);
	}
}
