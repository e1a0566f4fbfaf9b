// Stand-in for the Baidu walking navigation SDK's WalkRoutePlanError: why planning failed.
package com.baidu.mapapi.walknavi.model;

public enum WalkRoutePlanError {
	/** The start or the end node has no location. */
	NODE_MISSING
}
