/*
 * Holds the network state and device list that the other classes read through static fields, and
 * provides the commands a caller runs. setNICIP must come before any command, because both sockets
 * bind to that local address. invite clears the list and multicasts a request. UDPServerStart
 * binds the receiving socket and blocks while UDPServer fills the list from replies. locate,
 * reboot, config and openWeb then act on a device by its index in that list.
 */
package tope;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ArrayList;

public class Tope {

	public UDPServer udpServer;

	public static DatagramSocket sendSocket = null;
	
	public static MulticastSocket recevieSocket = null;
	
	public static InetAddress broadcastAddress;

	public static InetAddress multicastAddress;
	
	public static int port;
	
	public static String NICIP;
	
	public static final String broadcast = "255.255.255.255";

	public static ArrayList<Device> devices;
	
	public Tope(int port, String multicastIP) throws Exception {
		
		// port, NICIP and the other static fields are written through this, so a second Tope
		// replaces them for every instance.
		this.port = port;
		
		devices = new ArrayList<Device>();
		
		//Build a Broadcast Address 
		broadcastAddress = InetAddress.getByName(broadcast);
		
		//Build a Multicast Address
		multicastAddress = InetAddress.getByName(multicastIP);
		
		/* Create a UDP Server */
		udpServer = new UDPServer();
		
	}

	public void sendSocketconnect() throws SocketException{
		
		// Port 0 lets the system pick a free local port. The old socket is closed first, so each
		// command sends from a fresh socket bound to the current NICIP.
		InetSocketAddress inetAddr = new InetSocketAddress(NICIP, 0);
		if (sendSocket != null)
			sendSocket.close();
		sendSocket = new DatagramSocket(inetAddr);
		System.out.println("send:" + sendSocket.getLocalSocketAddress());	
	}
	public void setNICIP(String NICIP){
		
		this.NICIP = NICIP;
	}
	
	public void locate(int device) throws IOException{

		sendSocketconnect();
		Beep.sendBeepPacket(device);

	}
	
	public void reboot(int device, String name, String password) throws IOException{

		sendSocketconnect();
		Reboot.sentRebootPacket(device, name, password);

	}
	
	public void config(int device, String name, String password, boolean dhcp, String ip, String mask, String gateway, String hostname) throws IOException {
		
		sendSocketconnect();
		Config.sentConfigPacket(device, name, password, dhcp, ip, mask, gateway, hostname);

	}
	
	public void openWeb(int device) throws Exception{

		Web.openWeb(device);
		
	}
	
	public FWUpgrade FWUpgrade(String path, String IP) throws IOException {

			return new FWUpgrade(path, IP);
	}

	public UDPServer getUDPServer(){
		
		return udpServer;
	}
	
	//bind the multicast receive socket and start receiving
	public void UDPServerStart() throws Exception {
			
			InetSocketAddress address = new InetSocketAddress(NICIP, port);
			// Closing the old socket ends a receive loop still blocked on it with a
			// SocketException.
			if (recevieSocket != null)
				recevieSocket.close();
			recevieSocket = new MulticastSocket(null);
			recevieSocket.bind(address);

			recevieSocket.joinGroup(multicastAddress);
			
			System.out.println("receive:" + recevieSocket.getLocalSocketAddress());	
			
			//blocks until the receive socket is closed
			udpServer.receive();
	}
	
	//sent invite via multicast address
	public void invite() throws Exception {

		sendSocketconnect();

		// Clearing first removes entries from earlier invites, so indices restart at 0 for the
		// replies that follow.
		devices.clear();

		Invite.sendInvitePacket();
	}
	
	//show all devices
	public void showAllDevice () {

		System.out.printf("\nNO  "+"%-20s %-20s %-25s %-15s %-10s %-25s\n", "Model","IP Address","MAC Address","Host Name","Kernel","AP Information");
		
		// The NO column is the list index that locate, reboot, config and openWeb take.
		for (int i=0; i<devices.size(); i++) {
			Device tmpDevice = devices.get(i);

			System.out.printf("%d   "+"%-20s %-20s %-25s %-15s %-10s %-25s" +"\n", i, tmpDevice.getModelName(), tmpDevice.getIP(), tmpDevice.getMAC(), tmpDevice.getHostName(), tmpDevice.getKernel(), tmpDevice.getAPInfo());
		}
		
		for (int j = 0; j < 200; j++) {
			System.out.print("-");
		}
		System.out.println();
	}
	
	public ArrayList<Device> getDevice() {
		return devices;
	}

}
