/*
 * Stand-in glue for Bluetooth (JSR-82): MicroEmulator's Connector opens "btspp://..." through
 * this class, which hands the name to bluecove, the served JSR-82 implementation (run with
 * -Dbluecove.stack=emulator).
 */
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ClosedConnection {
	public javax.microedition.io.Connection open(String name) throws IOException {
		return MicroeditionConnector.open(name);
	}
}
