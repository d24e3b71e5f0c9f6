/*
 * Stand-in for com.baidu.location.LocationClient (Baidu location SDK), which no registry serves.
 * It reports the device's last known location from Android's LocationManager, with the address
 * from Geocoder when asked for and available; with no known location the result has locType
 * BDLocation.TypeCriteriaException. Listeners are called on the main thread.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

	private final Context context;
	private LocationClientOption option = new LocationClientOption();
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean started;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			locate();
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (started)
			return;
		started = true;
		locate();
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	/** 0: a location will be reported; 1: not started; 2: no listener. */
	public int requestLocation() {
		if (!started)
			return 1;
		if (listeners.isEmpty())
			return 2;
		locate();
		return 0;
	}

	private void locate() {
		final LocationClientOption opt = option;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BDLocation result = find(opt);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!started)
							return;
						for (BDLocationListener listener : listeners) {
							listener.onReceiveLocation(result);
						}
						if (opt.scanSpan >= 1000) {
							handler.removeCallbacks(scan);
							handler.postDelayed(scan, opt.scanSpan);
						}
					}
				});
			}
		}).start();
	}

	private BDLocation find(LocationClientOption opt) {
		BDLocation result = new BDLocation();
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null)
			return result;
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			if (!opt.openGps && LocationManager.GPS_PROVIDER.equals(provider))
				continue;
			try {
				// Only cached fixes are read and no fresh fix is ever requested, so a device with
				// no stored location gets TypeCriteriaException on every scan. The Baidu SDK
				// instead runs its own GPS or network positioning to get a new fix.
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime()))
					best = location;
			} catch (SecurityException e) {
				// no location permission for this provider
			}
		}
		if (best == null)
			return result;
		result.locType = LocationManager.GPS_PROVIDER.equals(best.getProvider()) ? BDLocation.TypeGpsLocation
				: BDLocation.TypeNetWorkLocation;
		result.latitude = best.getLatitude();
		result.longitude = best.getLongitude();
		if (opt.needAddress && Geocoder.isPresent()) {
			try {
				List<Address> addresses = new Geocoder(context, Locale.getDefault())
						.getFromLocation(best.getLatitude(), best.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address address = addresses.get(0);
					result.province = address.getAdminArea();
					result.city = address.getLocality();
					result.district = address.getSubLocality();
					result.addrStr = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
				}
			} catch (Exception e) {
				// no address for this location
			}
		}
		return result;
	}
}
