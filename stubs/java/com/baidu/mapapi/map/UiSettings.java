// Stand-in for the Baidu map SDK's UiSettings: the map's gesture switches.
package com.baidu.mapapi.map;

public class UiSettings {

	boolean rotateGestures = true;
	boolean overlookingGestures = true;

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setOverlookingGesturesEnabled(boolean enabled) {
		overlookingGestures = enabled;
	}
}
