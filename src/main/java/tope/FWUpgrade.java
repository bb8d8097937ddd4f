/*
 * Uploads a firmware file to a device over TCP. The constructor reads the whole file into memory.
 * Callers then run upgradeConnect, upgradeLogin, upgradeTransfer and upgradeEnd in that order,
 * because each step uses the socket and streams opened by upgradeConnect. Login sends the file
 * length, and transfer sends the file in 512-byte blocks, waiting for a one-character reply after
 * each. The end step then polls until the device answers with a success or a failure code.
 */
package tope;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class FWUpgrade {

	public String targetIP;
	public int firmwareSize;
	public byte[] firmwareBin;
	/**
	 * Reply buffer reused by every read. A reply counts as an acknowledgement only when a read
	 * returns exactly one character.
	 */
	public char[] ack = new char[512];
	public Socket socket;
	public DataOutputStream outputStream;
	public BufferedReader inputStream;
	/**
	 * Shared by both wait loops in upgradeTransfer and reset only when it runs out, so it limits
	 * failed reads across the whole transfer rather than per block.
	 */
	public int counter=0;
	
	public FWUpgrade(String path, String IP) throws IOException {
		
		this.targetIP = IP;
		getFile(path);

	
	}
	
	public void getFile(String path) throws IOException {
		
		// read the firmware binary
	    FileInputStream fis = new FileInputStream(path);
	    try {
			
	    // get file size
	    firmwareSize = fis.available();

	    // put firmware binary into byte array
	    firmwareBin = new byte[firmwareSize];

	    fis.read(firmwareBin);
	    } finally {
	    fis.close();
	    }
	    
	}
	
	public boolean upgradeConnect(int port) throws IOException {
		
			 socket = new Socket(targetIP, port);
			 outputStream = new DataOutputStream(socket.getOutputStream());
			 inputStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
		return true;
	}
	
	public boolean upgradeLogin() throws Exception {

		boolean pass = false;
		int byte3, byte2, byte1, byte0;
		String tmp;
		tmp = String.format("%08x", firmwareSize);
		
		String tmpbyte3,tmpbyte2,tmpbyte1,tmpbyte0;
		tmpbyte3 = String.format("%c%c", tmp.charAt(6),tmp.charAt(7));
		tmpbyte2 = String.format("%c%c", tmp.charAt(4),tmp.charAt(5));
		tmpbyte1 = String.format("%c%c", tmp.charAt(2),tmp.charAt(3));
		tmpbyte0 = String.format("%c%c", tmp.charAt(0),tmp.charAt(1));

		// Example: a 1000-byte file gives tmp "000003e8", so byte3 = 0xe8, byte2 = 0x03 and byte1
		// = byte0 = 0, sent as e8 03 00 00.
		byte3 = Integer.valueOf(tmpbyte3, 16);
		byte2 = Integer.valueOf(tmpbyte2, 16);
		byte1 = Integer.valueOf(tmpbyte1, 16);
		byte0 = Integer.valueOf(tmpbyte0, 16);
	
		// The three fixed strings fill bytes 0-31, "0000" holds bytes 32-35 until the length
		// overwrites them, then come 'r' and three zero characters, 40 bytes in all.
		String login_data_tmp = String.format("%s%s%s%04x%c%c%c%c", "name1234", "passwd12", "modelname 123456", 0, 'r', 0, 0, 0);
		
		byte[] login_data = login_data_tmp.getBytes();

		// bytes 32-35 carry the firmware.bin 32-bit length, low byte first
		login_data[32] = (byte)byte3;
		login_data[33] = (byte)byte2;
		login_data[34] = (byte)byte1;
		login_data[35] = (byte)byte0;

		// send login message with login data
		outputStream.write(login_data);


		
		// If no reply arrives within 10 seconds, the read throws SocketTimeoutException out of
		// this method instead of returning false.
		socket.setSoTimeout(10000);
		
		// wait for ACK
		int ret = inputStream.read(ack, 0, 512);
		if (ret==1)
		{//ok
			pass = true;
		}


		return pass;
	}
	
	public boolean upgradeTransfer() throws Exception {
		
		  // divide into 512 size segments
	    int segment = firmwareSize / 512;
	    // Example: 1300 bytes give two full blocks at offsets 0 and 512, then 276 bytes from
	    // offset 1024.
	    int remainSize = firmwareSize % 512;

	    // start offset
	    int offset = 0;
	    
	    //set Receive Timeout
	    socket.setSoTimeout(10000);
	    
	    /*
	     * Transfer Firmware Binary
	     */
		for(offset = 0 ; offset < segment ; offset++ )
		{
			//write fw segment
			outputStream.write(firmwareBin, offset * 512, 512);
			
			//check ack
			while (true){
				int ret = inputStream.read(ack, 0, 512);
				if (ret == 1){
					break;
				}
				else{
					// Each retry waits 1 ms. The 27th read without an acknowledgement closes the
					// socket and fails the transfer.
					if(counter>25){
						counter = 0;
						socket.close();
						return false;
					}
					Thread.sleep(1);
					counter++;
				}	
			}
		}


		//write remaining fw bytes
		if (remainSize != 0)
		{		
			outputStream.write(firmwareBin, segment * 512, remainSize);
		
			// wait for ACK
			while(true){
				int ret = inputStream.read(ack);
				if (ret == 1){
					break;
				}else{
					if(counter>25){
						counter = 0;
						socket.close();
						return false;
					}
					Thread.sleep(1);
					counter++;
				}	
			}
		}
		
		
		return true;
	}
	
	public boolean upgradeEnd() throws Exception {
		

		// Each read below may wait up to 180 seconds. The two-byte end message is sent again for
		// every S001 reply.
		socket.setSoTimeout(180000);

		
		byte[] end_data = new byte[2];
		outputStream.write(end_data, 0, 2);
		
		// wait for ACK
		String return_val;
		while (true)
		{
			int ret = inputStream.read(ack);
			return_val = new String(ack);
			if (ret == 4 && return_val.indexOf("S001")!=-1)
			{
				//system is still upgrading, send the end message again
				outputStream.write(end_data, 0, 2);

			}
			else if (ret == 4 && return_val.indexOf("S002")!=-1)
			{//ok
				socket.close();
				return true;
			}
			else
			{//error
				socket.close();
				return false;
			}
		}
		

	}
}
