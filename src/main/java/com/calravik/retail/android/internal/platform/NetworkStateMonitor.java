/*
 * Tracks whether the current network is roaming, metered or Wi-Fi from connectivity callbacks,
 * shared through one lazily created instance.
 */
package com.calravik.retail.android.internal.platform;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkStateMonitor extends ConnectivityManager.NetworkCallback {
	
	public Boolean roaming = false;
	public Boolean metered = false;
	public Boolean wifi = false;
	
	public static NetworkStateMonitor instance;
	
	/**
	 * Creates the instance on the first call; later calls return that same object.
	 */
	public static NetworkStateMonitor getInstance() {
		if(instance == null) {
			instance = new NetworkStateMonitor();
		}
		return instance;
	}
	
	@Override
	public void onAvailable(Network network) {
		super.onAvailable(network);
	}
	
	@Override
	public void onLost(Network network) {
		super.onLost(network);
	}
	
	@Override
	public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
		super.onCapabilitiesChanged(network, capabilities);
		
		// Roaming and metered are the inverses of the NOT_ROAMING and NOT_METERED capabilities;
		// onLost leaves all three flags at their last values.
		roaming = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
		metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
		wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
	}
}
