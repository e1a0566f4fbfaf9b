// Stand-in for the Baidu map SDK's CoordType: the coordinate system names the app sets.
package com.baidu.mapapi;

public enum CoordType {
	BD09LL
}
