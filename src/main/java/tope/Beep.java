/*
 * Copies the device's stored IP and MAC into its beep packet, chosen by index in Tope.devices, and
 * broadcasts it on the shared port.
 */
package tope;

import java.io.IOException;
import java.net.DatagramPacket;

public class Beep {

	public static void sendBeepPacket(int device) throws IOException{

		Packet beepPacket = Tope.devices.get(device).getPacket();
		
		beepPacket.initBeepPacket();
		
		DatagramPacket sendp = new DatagramPacket(beepPacket.getBeepPacket(), beepPacket.getBeepPacket().length, Tope.broadcastAddress, Tope.port);
		
		Tope.sendSocket.send(sendp);
	}
	
}
