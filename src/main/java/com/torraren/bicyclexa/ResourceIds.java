/*
 * Holds an ordered list of array resource ids for callers that read them by index.
 */
package com.torraren.bicyclexa;

public final class ResourceIds {
	public static final int[] ids = new int[] {
		R.array.predefined_street_data,
		R.array.predefined_location_data,
		R.array.district_data,
		R.array.street_data,
		R.array.location_data,
		R.array.store_data,
		R.array.predefined_type_data
	};

}
