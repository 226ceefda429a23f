/*
 * Static helpers with no shared state. They parse lenient integers and comma-separated doubles,
 * compute distance and bearing between GPS points, and map amplifier levels to display labels.
 * Others count display width with wide characters weighted double, or test device Build strings.
 */
package com.cymero.sdk.entity;

import java.util.ArrayList;
import java.util.List;

public class Utils {
	/**
	 * Integer.parseInt throws NumberFormatException for null or non-numeric input, so both return
	 * 0.
	 */
	public static int Integer_parseInt(String s){
		int num = 0;
		try {
			num = Integer.parseInt(s);
		} catch (NumberFormatException e) {

		}
		return num;
	}
	/**
	 * Splits on commas. "1,2" gives [1.0, 2.0], and an empty string gives an empty list. With a
	 * trailing comma, "1,2," still gives [1.0, 2.0]. An empty middle segment such as "1,,2" throws
	 * NumberFormatException.
	 */
	public static List<Double> getDoubles(String s) {
		Double num;
		List<Double> values = new ArrayList<Double>();
		int index = 0;
		for (int i = 0; i < s.length(); i++) {
			num = 0.0;
			if (s.charAt(i) == ',') {
				num = Double.parseDouble(s.substring(index, i));
				index = i + 1;
				values.add(num);
			} else if(i == s.length() - 1){
				num = Double.parseDouble(s.substring(index));
				values.add(num);
			}
		}
		return values;
	}
	/**
	 * Index 0 of each list is longitude and index 1 is latitude. The result is [distance in
	 * metres, bearing in degrees].
	 */
	public static List<Double> gps2(List<Double> from, List<Double> to) {
		List<Double> result = new ArrayList<Double>();
		double distance = distanceBetween(from.get(1), from.get(0), to.get(1), to.get(0));
		result.add(distance);

		double bearing = computeBearing(distance, from.get(1), from.get(0), to.get(1), to.get(0));
		result.add(bearing);
		return result;
	}

	/**
	 * Haversine great-circle distance on a sphere of radius 6378137 m, taking degrees and
	 * returning metres.
	 */
	private static double distanceBetween(double latitude1, double longitude1,
	                                      double latitude2, double longitude2) {
		double Rad = 6378137; // Radius of earth is 6378137 meters = 6378.137 km
		latitude1 = latitude1 * Math.PI / 180.0;
		latitude2 = latitude2 * Math.PI / 180.0;
		double a = latitude1 - latitude2;
		double b = (longitude1 - longitude2) * Math.PI / 180.0;

		double sa2, sb2;
		sa2 = Math.sin(a / 2.0);
		sb2 = Math.sin(b / 2.0);
		double d = 2 * Math.asin(Math.sqrt(sa2 * sa2 + Math.cos(latitude1)
				* Math.cos(latitude2) * sb2 * sb2));
		// Rounds to four decimal places, e.g. 157425.12345 becomes 157425.1235.
		return Math.round(d * Rad * 10000) / 10000.0;
	}

	private static final Double ANGLE_EPSILON = 0.1;
	private static final Double MIN_RANGE = 20.0;

	/**
	 * Bearing is measured from north, positive east and negative west. For example, (lat 0, lon 0)
	 * to (lat 1, lon 1) gives a distance of about 157425 m. The northward leg is 111319 m, so the
	 * bearing is acos(0.7071), about 45.
	 */
	private static double computeBearing(double distance, double lat1,
	                                     double lon1, double lat2, double lon2) {
		// Under 20 m the direction is considered meaningless and -180 is returned as a marker.
		if (distance < MIN_RANGE) {
			return -180;
		}

		double angle;
		// Points within 0.1 degree in longitude are treated as due north (0) or due south (180).
		// Points within 0.1 degree in latitude are treated as due east (90) or due west (-90).
		if (Math.abs(lon2 - lon1) <= ANGLE_EPSILON) {
			angle = (lat2 - lat1 > 0) ? 0.0 : 180.0;
		} else if (Math.abs(lat2 - lat1) <= ANGLE_EPSILON) {
			angle = (lon2 - lon1 > 0) ? 90.0 : -90.0;
		} else if (lon2 - lon1 > 0) {
			angle = Math.acos((lat2 - lat1) * Math.PI / 180.0 * 6378137 / distance) * 180 / Math.PI;
		} else {
			angle = -1 * Math.acos((lat2 - lat1) * Math.PI / 180.0 * 6378137 / distance) * 180 / Math.PI;
		}

		return angle;
	}
	/**
	 * Levels 1 to 5 map to gain labels. Any other level gives "x".
	 */
	public static String micAmpR(int level){
		switch (level)
		{
			case 1:
				return "1.25x";
			case 2:
				return "1.75x";
			case 3:
				return "2.5x";
			case 4:
				return "4x";
			case 5:
				return "6x";
		}
		return "x";
	}
	/**
	 * Levels outside 1 to 5 fall back to "100%".
	 */
	public static String spkAmpR(int level){
		switch (level){
			case 1:
				return "60%";
			case 2:
				return "70%";
			case 3:
				return "80%";
			case 4:
				return "90%";
			case 5:
				return "100%";
		}
		return "100%";
	}
	/**
	 * Returns the string length plus one for each wide character, so "a中" gives 3. Null and empty
	 * strings give 0.
	 */
	public static int getCharacterNum(String val) {
		int result = 0;
		if (null != val && !val.equals("")) {
			result = val.length() + countWideChars(val);
			return result;
		} else {
			return 0;
		}
	}
	/**
	 * Casting to byte and back sign-extends, so any char at or above 0x80 comes back changed and
	 * counts as wide. Each half of a surrogate pair counts separately.
	 */
	private static int countWideChars(String val) {
		int count = 0;
		char[] charArray = val.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			byte byteChar = (byte) charArray[i];
			char charFromByte = (char) byteChar;
			if (charFromByte != charArray[i]) {
				count++;
			}
		}
		return count;
	}

	public static boolean isSlowDevice(){
		final String version = android.os.Build.VERSION.RELEASE;
		String manufacturer = android.os.Build.MANUFACTURER;
		String brand = android.os.Build.BRAND;
		// Matches by substring on the release string, so any release containing "6." qualifies.
		// The manufacturer or brand must contain the given name.
		return version.contains("6.")  && (manufacturer.contains("HUAWEI") || brand.contains("HUAWEI"));
	}
	public static boolean is360MtkPhone(){
		final String version = android.os.Build.VERSION.RELEASE;
		String manufacturer = android.os.Build.MANUFACTURER;
		String hardware = android.os.Build.HARDWARE;
		return version.contains("6.") && (manufacturer.contains("360") ||  hardware.contains("mt"));
	}
	public static boolean isHwHi6(){
		final String version = android.os.Build.VERSION.RELEASE;
		String manufacturer = android.os.Build.MANUFACTURER;
		String hardware = android.os.Build.HARDWARE;
		// Matches a release containing "6." or "7.". The manufacturer must contain the name, or
		// the hardware string must contain "hi".
		return (version.contains("6.") || version.contains("7.")) && ( manufacturer.contains("HUAWEI") || hardware.contains("hi"));

	}
}
