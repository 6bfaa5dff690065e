// Stand-in for the handset's system-state API (Sprint phones): com.zenvario.util.System.
// A state ("sprint.device.formfactor": OPEN / CLOSED, "sprint.device.network": UNKNOWN / ROAMING / ...) is the
// Java system property of that name (null when not set); listeners are kept, and this stand-in never changes a state.
package com.zenvario.util;

import java.util.Vector;

public final class System {
	private static final Vector listeners = new Vector();

	private System() {
	}

	public static void addSystemListener(SystemEventListener listener) {
		listeners.addElement(listener);
	}

	public static String getSystemState(String name) {
		return java.lang.System.getProperty(name);
	}
}
