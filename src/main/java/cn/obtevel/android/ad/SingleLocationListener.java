/*
 * Captures a single location fix into a DeviceInfo, then unregisters itself from the
 * LocationManager it was given. Provider and status callbacks do nothing.
 */
package cn.obtevel.android.ad;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import cn.obtevel.android.ad.util.AdUtils;

public final class SingleLocationListener implements LocationListener {
	private DeviceInfo deviceInfo;
	private LocationManager locationManager = null;

	SingleLocationListener(DeviceInfo deviceInfo, LocationManager lm) {
		this.deviceInfo = deviceInfo;
		this.locationManager = lm;
	}

	public final void onLocationChanged(Location location) {
		// Logs under the DeviceInfo class name, not this class's name.
		AdUtils.logVerbose(DeviceInfo.class.getSimpleName(), "onLocationChanged");
		// The location is stored before unregistering, so the first fix is kept even if later
		// updates were already queued.
		this.deviceInfo.setLocation(location);
		// Unregisters after the first fix, so later location changes never reach deviceInfo.
		this.locationManager.removeUpdates(this);
	}

	public final void onProviderDisabled(String provider) {
	}

	public final void onProviderEnabled(String provider) {
	}

	public final void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
