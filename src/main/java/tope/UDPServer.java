/*
 * Receives device replies on Tope's multicast socket and turns each new one into a Device in
 * Tope.devices. receive loops until the socket closes and passes datagrams that pass the header
 * check to getDevice. getDevice skips a reply whose IP and MAC both match a listed device;
 * otherwise it adds the device and runs the listener.
 */
package tope;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;

public class UDPServer {
	
	byte[] buf;
	
	DatagramPacket packet;
	
	/**
	 * Must be set before receive runs, because getDevice calls it without a null check.
	 */
	DeviceListChangeListener deviceListChangeListener;
	
	public UDPServer() {
	}
	
	public int unsignedByteToInt(byte b){
		
		return b & 0xFF;
	}
	
	public void setOnDeviceListChangeListener(DeviceListChangeListener deviceListChangeListener) {
		this.deviceListChangeListener = deviceListChangeListener;
	}
	
	public void receive() throws IOException{

		buf = new byte[300];
		
		for (int i = 0; i < buf.length; i++){
			buf[i] = 0;
		}
		packet = new DatagramPacket(buf, buf.length);
		
		try{
			while(Tope.recevieSocket.isClosed() == false){
				Tope.recevieSocket.receive(packet);
				
				if (buf[0] == 0x01 && unsignedByteToInt(buf[3]) == 80 && unsignedByteToInt(buf[4]) == 71){
					getDevice(buf);
				}
			}
		}catch (SocketException e) 
		{
			// socket closed, stop receiving
		} finally 
		{
			System.out.println("close");
		}
	}
	
	public void getDevice(byte[] buf) {

		Packet tmpPacket = new Packet();
		// buf is reused by every receive, so each device keeps its own copy.
		tmpPacket.packet = buf.clone();
		boolean isDuplicate = false;
		int i=0;
		
		if (Tope.devices.isEmpty() == false){
			
			//check existed devices duplicate
			for (i=0; i<Tope.devices.size(); i++){
				
				if(Tope.devices.get(i).getIP().equals(tmpPacket.getIP()))
				{
					if(Tope.devices.get(i).getMAC().equals(tmpPacket.getMAC())){
						isDuplicate = true;
						break;
					}
				}	
			}

		// When no match is found, the loop runs to the end, so i equals the list size and the
		// device is appended.
		if (isDuplicate == false){

			//save device
			Tope.devices.add(i, new Device(tmpPacket));
			
			deviceListChangeListener.listChange();
		}
	
	}
		else {
			
			//save device
			Tope.devices.add(0,new Device(tmpPacket));
			deviceListChangeListener.listChange();

		}
	}
}
