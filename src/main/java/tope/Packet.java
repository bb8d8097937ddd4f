/*
 * Builds and parses the fixed 300-byte datagrams exchanged with devices. The packet buffer holds
 * either an outgoing invite or, once UDPServer clones a reply into it, a device reply. The getters
 * read that reply at fixed offsets: IP 12-15, gateway 24-27, MAC 28-33, model 44-59, hostname
 * 90-105, DHCP flag 106, kernel 108-109, AP info 110-235 and mask 236-239. The beep, config and
 * reboot builders copy IP and MAC out of that reply, so a reply must be loaded first. Each buffer
 * lives as long as the Packet and is reused by later sends.
 */
package tope;

import java.util.Arrays;

public class Packet {

	private final int port = 55954;
	
	/**
	 * The four buffers share one header: byte 0 is the message type, and bytes 1-2 and 4-5 get the
	 * same fixed values in every builder.
	 */
	public byte[] packet = new byte[300];	
	public byte[] beepPacket = new byte[300];	
	public byte[] configPacket = new byte[300];
	public byte[] rebootPacket = new byte[300];

	//init reboot packet
	public void initRebootPacket(String name, String password){
		
		rebootPacket[0] = 0x05;
		rebootPacket[1] = 0x01;
		rebootPacket[2] = 0x06;
		rebootPacket[4] = (byte) 0x92;
		rebootPacket[5] = (byte) 0xda;
		
		//IP
		rebootPacket[12] = packet[12];
		rebootPacket[13] = packet[13];
		rebootPacket[14] = packet[14];
		rebootPacket[15] = packet[15];
		
		//MAC
		rebootPacket[28] = packet[28];
		rebootPacket[29] = packet[29];
		rebootPacket[30] = packet[30];
		rebootPacket[31] = packet[31];
		rebootPacket[32] = packet[32];
		rebootPacket[33] = packet[33];
		
		//password name code
		rebootPacket[70] = 0x02;
		
		//name password, clearing what an earlier reboot left
		Arrays.fill(rebootPacket, 71, rebootPacket.length, (byte) 0);
		// Name and password go in from byte 71 as one string with a space between them. Each char
		// keeps only its low 8 bits.
		String tmp = name + " " + password;
		for (int i = 0; i < tmp.length(); i++){
			rebootPacket[71+i] = (byte) tmp.charAt(i);
		}
	}
	
	// init invite packet
	public void initInvitePacket() {
		
		packet[0] = 0x02;
		packet[1] = 0x01;
		packet[2] = 0x06;
		packet[4] = (byte) 0x92;
		packet[5] = (byte) 0xda;

	}

	//init beep packet
	public void initBeepPacket(){
		
		beepPacket[0] = 0x07;
		beepPacket[1] = 0x01;
		beepPacket[2] = 0x06;
		beepPacket[4] = (byte) 0x92;
		beepPacket[5] = (byte) 0xda;
		
		//IP
		beepPacket[12] = packet[12];
		beepPacket[13] = packet[13];
		beepPacket[14] = packet[14];
		beepPacket[15] = packet[15];
		
		//MAC
		beepPacket[28] = packet[28];
		beepPacket[29] = packet[29];
		beepPacket[30] = packet[30];
		beepPacket[31] = packet[31];
		beepPacket[32] = packet[32];
		beepPacket[33] = packet[33];
	}
	
	public void initConfigPacket(String name, String password, boolean dhcp, String ip, String mask, String gateway, String hostname) {
		
		configPacket[0] = 0x00;
		configPacket[1] = 0x01;
		configPacket[2] = 0x06;
		configPacket[4] = (byte) 0x92;
		configPacket[5] = (byte) 0xda;
		
		//IP
		if (!dhcp){
			
			String [] tokens = ip.split("\\.");
			for (int i = 0; i<tokens.length; i++) {
				configPacket[16 + i] = (byte) Integer.parseInt(tokens[i],10);
			}
		}
		else {
			// With DHCP on, bytes 16-19 are zeroed so no address from an earlier config is left in
			// them.
			for (int i = 0; i<4; i++) {
				configPacket[16 + i] = 0;
			}
		}
		
		//Server IP
		String [] tokens = Tope.NICIP.split("\\.");
		// The server IP is the local NIC address from Tope.NICIP, so setNICIP must have run first.
		for (int i = 0; i<tokens.length; i++) {
			configPacket[20 + i] = (byte) Integer.parseInt(tokens[i],10);
		}
		
		//Gateway IP
		tokens = gateway.split("\\.");
		for (int i = 0; i<tokens.length; i++) {
			configPacket[24 + i] = (byte) Integer.parseInt(tokens[i],10);
		}
		
		//MAC
		configPacket[28] = packet[28];
		configPacket[29] = packet[29];
		configPacket[30] = packet[30];
		configPacket[31] = packet[31];
		configPacket[32] = packet[32];
		configPacket[33] = packet[33];
		
		//password name code
		configPacket[70] = 0x02;
		
		//name password and hostname, clearing what an earlier config left
		Arrays.fill(configPacket, 71, 236, (byte) 0);
		String tmp = name + " " + password;
		for (int i = 0; i < tmp.length(); i++){
			configPacket[71+i] = (byte) tmp.charAt(i);
		}

		//hostname
		for (int i = 0; i<hostname.length(); i++){
			// The hostname starts at byte 90, the same offset getHostName reads in a reply.
			configPacket[90+i] = (byte) hostname.charAt(i);
		}
		
	
		//mask
		tokens = mask.split("\\.");
		for (int i = 0; i<tokens.length; i++) {
			configPacket[236 + i] = (byte) Integer.parseInt(tokens[i],10);
		}

		// 0xFF 0xFF
		configPacket[254] = (byte) 0xFF;
		configPacket[255] = (byte) 0xFF;
	}
	
	
	public int unsignedByteToInt(byte b){
		
		return b & 0xFF;
	}
	
	public byte[] getInvitePacket() {
		return packet;
	}
	
	public byte[] getBeepPacket() {
		return beepPacket;
	}
	
	public byte[] getConfigPacket() {
		return configPacket;
	}
	
	public byte[] getRebootPacket() {
		return rebootPacket;
	}
	
	public final int getPort(){
		
		return this.port;
	}
	
	public String getIP(){
		
		return String.format(
				"%d.%d.%d.%d", 
				unsignedByteToInt(packet[12]), 
				unsignedByteToInt(packet[13]), 
				unsignedByteToInt(packet[14]), 
				unsignedByteToInt(packet[15]));
		
	}
	//modelName
	public String getModelName(){
		
		// Byte 44 is kept even when it is zero. Zero bytes among the next 15 are skipped rather
		// than ending the name.
		String modelName = String.valueOf((char)packet[44]);
		
		for (int i = 1; i<16; i++)
		{
			if(packet[44+i]!=0){
				modelName = modelName + String.valueOf((char)packet[44+i]);
			}
		}
		return modelName;
	}
	
	//MAC
	public String getMAC(){
		
		// Formatter prints a negative byte with %X as its unsigned value, so (byte)0xAB prints as
		// AB and no unsignedByteToInt is needed.
		return String.format(
				"%02X:%02X:%02X:%02X:%02X:%02X", 
				packet[28], 
				packet[29], 
				packet[30], 
				packet[31], 
				packet[32], 
				packet[33]);
		
	}
	
	//Hostname
	public String getHostName(){
		
		// Returns null when the first hostname byte is zero. Otherwise it reads up to 16 chars and
		// stops at the first zero.
		if(packet[90] == 0)
			return null;
		String hostName = String.valueOf((char)packet[90]);
		
		for (int i = 1; i<16; i++)
		{
			if(packet[90+i]!=0)
				hostName = hostName + String.valueOf((char) packet[90+i]);
			else
				break;
		}
		return hostName;
	}

	//Kernel Version
	public String getKernelVersion(){
		
		// Byte 109 is the major number and 108 the minor, so 2 and 5 give V2.5. %d prints bytes
		// above 127 as negative.
		return String.format(
				"V%d.%d", 
				packet[109], 
				packet[108]);
		
	}
	
	//AP Information
	public String getAPInfo(){

		if(packet[110] == 0)
			return null;
		String APInfo = String.valueOf((char)packet[110]);
		
		for (int i = 1; i<126; i++)
		{
			if(packet[110+i]!=0)
				APInfo = APInfo + String.valueOf((char) packet[110+i]);
			else
				break;
		}
		return APInfo;
	}
	
	//SubnetMask
	public String getSubnetMask(){
		
		return String.format(
				"%d.%d.%d.%d", 
				unsignedByteToInt(packet[236]), 
				unsignedByteToInt(packet[237]), 
				unsignedByteToInt(packet[238]), 
				unsignedByteToInt(packet[239]));
		
	}
	
	public String getGateway(){
		
		return String.format(
				"%d.%d.%d.%d", 
				unsignedByteToInt(packet[24]), 
				unsignedByteToInt(packet[25]), 
				unsignedByteToInt(packet[26]), 
				unsignedByteToInt(packet[27]));
		
	}
	
	public boolean get_DHCPStatus() {
		
		boolean DHCPStatus = false;
		
		// Only the value 1 counts as DHCP on.
		if (packet[106] == 1){
			DHCPStatus = true;
		}
		return DHCPStatus;
	}

}
