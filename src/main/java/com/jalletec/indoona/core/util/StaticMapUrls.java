/*
 * Builds a Google Static Maps roadmap URL centered on the given coordinates at zoom 12, with one
 * marker at that point.
 */
package com.jalletec.indoona.core.util;

public class StaticMapUrls {

	public static String buildStaticMapUrl(String lat, String lon, int width,
			int height) {
		String url = "http://maps.googleapis.com/maps/api/staticmap?center="
				+ lat + "," + lon + "&zoom=12&"
				+ "scale=1&size=" + width + "x" + height
				+ "&maptype=roadmap&markers=color:0xff0000%7C" + lat + "," + lon
				+ "&sensor=false";
		return url;
	}

}
