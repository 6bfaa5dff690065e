// Stand-in for the handset's system-state API (Sprint phones): com.zenvario.util.SystemEventListener,
// told when a system state (flip, network) changes.
package com.zenvario.util;

public interface SystemEventListener {
	void systemEvent(String name, String state);
}
