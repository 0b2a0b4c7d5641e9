/*
 * Turns the device's last known network location into a two-letter Canadian province or territory
 * code. getProvince fills a static map from names to codes on first use, takes the last network
 * fix, reverse-geocodes it to one Address and looks up that Address's admin-area name. Every
 * failure returns "": no cached fix, no address, an IOException, or a name missing from the map.
 */
package com.gallatro.pollingnotifications;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ProvinceLookup {
	
	/**
	 * Keys must match getAdminArea text exactly, accents included: "Ontario" gives "ON", but
	 * "Quebec" without the accent gives "".
	 */
	private final static HashMap<String, String> provinceMap = new HashMap<String, String>();

	private static void populateProvinceMap() {
		if (provinceMap.isEmpty()) {
			provinceMap.put("Alberta", "AB");
			provinceMap.put("British Columbia", "BC");
			provinceMap.put("Manitoba", "MB");
			provinceMap.put("Newfoundland and Labrador", "NL");
			provinceMap.put("New Brunswick", "NB");
			provinceMap.put("Northwest Territories", "NT");
			provinceMap.put("Nova Scotia", "NS");
			provinceMap.put("Nunavut", "NU");
			provinceMap.put("Ontario", "ON");
			provinceMap.put("Prince Edward Island", "PE");
			provinceMap.put("Saskatchewan", "SK");
			provinceMap.put("Québec", "QC");
			provinceMap.put("Yukon Territory", "YT");
		}
	}
	
	private ProvinceLookup() {}
	
	public static String getProvince(Context context) {
		populateProvinceMap();
		
		// Acquire a reference to the system Location Manager
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only a cached fix is read and no new one is requested, so this is null when the network
		// provider has none.
		Location lastKnownLocation = 
			locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		if (lastKnownLocation == null) {
			return "";
		}
		
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		List<Address> addresses = null;
		try {
			// Asks for at most one address, and only the first is used.
			addresses = geocoder.getFromLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				String province = address.getAdminArea();
				
				// A null admin area is also absent from the map, so it falls through to "".
				if (provinceMap.containsKey(province)) {
					return provinceMap.get(province);	
				}
				 
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		return "";
	}
}
