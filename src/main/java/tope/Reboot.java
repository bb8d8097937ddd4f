/*
 * Puts the IP, MAC, name and password into the reboot packet of the device at a given index in
 * Tope.devices, then broadcasts it on the shared port.
 */
package tope;

import java.io.IOException;
import java.net.DatagramPacket;

public class Reboot {

	public static void sentRebootPacket(int device, String name, String password) throws IOException{
		
		Packet rebootPacket = Tope.devices.get(device).getPacket();
		
		rebootPacket.initRebootPacket(name, password);
		
		DatagramPacket sendp = new DatagramPacket(rebootPacket.getRebootPacket(), rebootPacket.getRebootPacket().length, Tope.broadcastAddress, Tope.port);
		
		Tope.sendSocket.send(sendp);
	}

}
