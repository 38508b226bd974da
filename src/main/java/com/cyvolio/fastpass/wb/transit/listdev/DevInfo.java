/*
 * Holds one device entry that ListDevParser fills from a dev element; toString joins every field
 * into one labelled line.
 */
package com.cyvolio.fastpass.wb.transit.listdev;

public class DevInfo {
	public String userid;
	public String peerid;
	public String device;
	public String computerName;
	public long loginTime;
	
	@Override
	public String toString() {
		return "userid " + userid + " peerid " + peerid
			+ " device " + device + " computerName " + computerName
			+ " loginTime " + loginTime;
	}
}
