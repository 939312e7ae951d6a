// Stand-in for com.baidu.location.LocationClient, written for this app from its callers. It hands
// the work on to Android's own LocationManager (network provider, then gps) and Geocoder (city
// and address), so a run can feed both; each fix reaches the listeners on the main thread. When no
// fix can be had (no location permission, no provider on), the answer comes at once and says so.
package com.baidu.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			manager().removeUpdates(this);
			deliver(location);
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/** Looks for one fix: the last known one if there is one, else the next one the providers give. */
	public void start() {
		started = true;
		LocationManager lm = manager();
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			deliver(null);
			return;
		}
		Location last = lastKnown(lm, LocationManager.NETWORK_PROVIDER);
		if (last == null && option.openGps) {
			last = lastKnown(lm, LocationManager.GPS_PROVIDER);
		}
		if (last != null) {
			deliver(last);
		} else {
			boolean asked = request(lm, LocationManager.NETWORK_PROVIDER);
			if (option.openGps) {
				asked |= request(lm, LocationManager.GPS_PROVIDER);
			}
			if (!asked) {
				deliver(null);
			}
		}
	}

	public void stop() {
		started = false;
		manager().removeUpdates(updates);
	}

	private LocationManager manager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private static Location lastKnown(LocationManager lm, String provider) {
		try {
			return lm.getLastKnownLocation(provider);
		} catch (SecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	/** Asks the provider for its next fix; false when it is off or missing, so gives none. */
	private boolean request(LocationManager lm, String provider) {
		try {
			if (!lm.isProviderEnabled(provider)) {
				return false;
			}
			lm.requestLocationUpdates(provider, 0L, 0f, updates, Looper.getMainLooper());
			return true;
		} catch (SecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	/** Hands the fix to the listeners; a null fix gives them a location without one. */
	private void deliver(final Location fix) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				if (fix == null) {
					send(new BDLocation(0, 0, BDLocation.TYPE_NO_FIX, null, null));
					return;
				}
				String city = null;
				String addr = null;
				if (option.needAddress) {
					try {
						List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
						if (found != null && !found.isEmpty()) {
							Address a = found.get(0);
							city = a.getLocality();
							addr = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
						}
					} catch (IOException e) {
						// no geocoder service: the fix has no city or address
					}
				}
				int type = LocationManager.NETWORK_PROVIDER.equals(fix.getProvider())
						? BDLocation.TypeNetWorkLocation : BDLocation.TYPE_GPS_LOCATION;
				send(new BDLocation(fix.getLatitude(), fix.getLongitude(), type, city, addr));
			}
		});
	}

	private void send(BDLocation location) {
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
			l.onReceiveLocation(location);
		}
	}
}
