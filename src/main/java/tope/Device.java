/*
 * Holds the fields decoded from one discovery reply for lists and tables to read. It also keeps
 * the reply's Packet, so later beep, config and reboot packets reuse its IP and MAC.
 */
package tope;

public class Device {
	
	private String modelName;

	private String IP;
	private String MAC;
	
	private String hostName;
	private String kernel;
	private String APInfo;
	private String mask;
	private String gatewayIP;
	private String subnetMask;
	
	
	/**
	 * This is the reply the device was built from. Beep, Config and Reboot write their outgoing
	 * buffers into this same object.
	 */
	public Packet sorcePacket;
	
	
	private boolean DHCPStatus = false;

	public Device(){}
	
	public Device(Packet packet){
		
		sorcePacket = packet;
		this.modelName = packet.getModelName();
		this.IP = packet.getIP();
		this.MAC = packet.getMAC();
		this.hostName = packet.getHostName();
		this.kernel = packet.getKernelVersion();
		this.APInfo = packet.getAPInfo();
		this.mask = packet.getSubnetMask();
		this.gatewayIP = packet.getGateway();
		// mask and subnetMask both come from bytes 236-239 of the reply, so the two getters return
		// the same text.
		this.subnetMask = packet.getSubnetMask();
		this.DHCPStatus = packet.get_DHCPStatus();
	}	
	
	public Packet getPacket(){
		
		return sorcePacket;
		
	}
	
	public String getModelName(){
		
		return this.modelName;
		
	}
	
	public String getIP(){
		
		return this.IP;
		
	}
	
	public String getMAC(){
		
		return this.MAC;
		
	}
	
	public String getHostName(){
		
		return this.hostName;
		
	}
	
	public String getKernel(){
		
		return this.kernel;
		
	}
	
	public String getAPInfo(){
		
		return this.APInfo;
		
	}
	
	public String getMask(){
		
		return this.mask;
		
	}
	
	public String getGateway(){
		
		return this.gatewayIP;
		
	}
	
	public String getSubnetMask(){
		
		return this.subnetMask;
		
	}
	
	
	public Boolean getDHCPStatus(){
		
		return this.DHCPStatus;
		
	}
}
