/*
 * Callback that UDPServer runs each time it adds a device to Tope.devices.
 */
package tope;

public interface DeviceListChangeListener {

	public abstract void listChange();
}
