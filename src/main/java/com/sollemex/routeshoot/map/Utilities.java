package com.sollemex.routeshoot.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Util class made up of static methods to help the map related tasks
 * 
 */
public abstract class Utilities {

	/**
	 * Determine if a given point is within the view displayed at the moment
	 * 
	 * @param pointForNewObject
	 *            A coordinate at which to place an object
	 * @param map
	 *            The map which will contain the new object
	 * 
	 * @return True if the incoming point is within the map's view, false
	 *         otherwise
	 */
	public static boolean isPointInView(LatLng pointForNewObject, GoogleMap map) {
		// Uses the projection at the moment of the call, so the result changes as the camera
		// moves; the bounds test is inclusive at the edges.
		return (map.getProjection().getVisibleRegion().latLngBounds
				.contains(pointForNewObject));
	}
}
