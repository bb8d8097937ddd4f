/*
 * Builds a fresh invite packet and sends it to Tope's multicast group and port, where UDPServer
 * collects the replies.
 */
package tope;

import java.net.DatagramPacket;

public class Invite {

	
	public static void sendInvitePacket() throws Exception {
		
		//sent Invite packet
		Packet invitePacket = new Packet();

		invitePacket.initInvitePacket();
		
		DatagramPacket sendp = new DatagramPacket(invitePacket.getInvitePacket(), invitePacket.getInvitePacket().length, Tope.multicastAddress, Tope.port);

		Tope.sendSocket.send(sendp);

	
	}
	
}
