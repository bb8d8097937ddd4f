/*
 * Opens a listed device's web page in the default browser.
 */
package tope;

import java.awt.Desktop;
import java.net.URI;

public class Web {
	
	public static void openWeb(int index) throws Exception{
	
		String IP = Tope.devices.get(index).getIP();
		Desktop d=Desktop.getDesktop();
		// The IP string forms the authority of a plain HTTP URI.
		d.browse(new URI("http://"+IP));

	}
}
