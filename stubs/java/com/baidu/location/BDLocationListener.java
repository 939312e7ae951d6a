// Stand-in for com.baidu.location.BDLocationListener, written for this app from its callers:
// what LocationClient calls, on the main thread, with each fix.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
