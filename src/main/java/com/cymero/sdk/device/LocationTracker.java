/*
 * Feeds device location to a LocationCallback. startTracking picks the best enabled provider,
 * pushes the last known fix at once, then subscribes the listener. The listener forwards fixes,
 * provider on and off events, and status changes. stopTracking unsubscribes and drops the manager,
 * so the next start looks it up again.
 */
package com.cymero.sdk.device;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.cymero.sdk.Controller;
import com.cymero.sdk.LocationSession.LocationCallback;

public class LocationTracker {
	private Context context = null;
	private LocationCallback callback = null;
	private LocationManager locationManager = null;
	private LocationListener listener = new LocationListener() {
		
		@Override
		public void onLocationChanged(Location loc) {
			Log.i("location.GPS", "onLocationChanged " + loc.toString());
			callback.onLocationUpdate(loc);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.i("location.GPS", "onProviderDisabled " + provider);
			callback.onStreamFailed();
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i("location.GPS", "onProviderEnabled " + provider);
			callback.markReady();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// The provider status is passed through raw as the error code.
			Log.i("location.GPS", "onStatusChanged " + provider + " status " + status);
			//status : OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE, AVAILABLE
			callback.onError(provider, status);
		}
	};
	
	public LocationTracker(Context ctx, LocationCallback csb) {
		this.context = ctx;
		this.callback = csb;
	}
	
	public boolean startTracking() {
		if(locationManager == null) {
			// The context must be a Controller, or this cast throws.
			locationManager = (LocationManager) ((Controller)this.context)
	                .getSystemService(Context.LOCATION_SERVICE);
		}
			
		boolean gpsEnabled = locationManager.isProviderEnabled("gps");
	    boolean networkEnabled = locationManager.isProviderEnabled("network");
	    
	    // Returns false without subscribing when neither GPS nor network is on.
	    if (!gpsEnabled && !networkEnabled) return false;
				
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(true);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		
		// true limits the choice to enabled providers; the criteria ask for fine accuracy,
		// altitude and bearing, no cost and low power.
		String providerName = locationManager.getBestProvider(criteria, true);
		
		Location loc = locationManager.getLastKnownLocation(providerName);
		if(loc != null) {
			Log.i("location.GPS", providerName + " location: " + loc.getLongitude() + " " + loc.getLatitude());
			this.callback.onLocationUpdate(loc);
		}
		
		// Updates come at most every 30 s, with no minimum distance.
		locationManager.requestLocationUpdates(providerName, 30000, 0, listener);
		
		return true;
	}
	
	public void stopTracking() {
		if(locationManager != null) {
			locationManager.removeUpdates(listener);
			locationManager = null;
		}
	}
	
}
