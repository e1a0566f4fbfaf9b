// Stand-in for the Baidu map SDK's MapPoi: a point of interest tapped on the map (no fields used).
package com.baidu.mapapi.map;

public class MapPoi {
}
