// Stand-in for the Baidu map SDK's SuggestionSearch (an online place service): matches the keyword
// against the small place list below (stand-in data) and answers on the main thread.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {

	/** Stand-in data: a few places in Xi'an, approximate coordinates. */
	private static final Object[][] PLACES = {
			{ "钟楼", "碑林区", 34.2659, 108.9535 },
			{ "鼓楼", "莲湖区", 34.2662, 108.9480 },
			{ "回民街", "莲湖区", 34.2684, 108.9490 },
			{ "西安火车站", "新城区", 34.2844, 108.9670 },
			{ "小雁塔", "碑林区", 34.2444, 108.9482 },
			{ "大雁塔", "雁塔区", 34.2243, 108.9706 },
			{ "大唐芙蓉园", "雁塔区", 34.2186, 108.9841 },
			{ "西安交通大学", "碑林区", 34.2510, 108.9910 },
	};
	private static final String CITY = "西安";

	private OnGetSuggestionResultListener listener;

	public static SuggestionSearch newInstance() {
		return new SuggestionSearch();
	}

	public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
		this.listener = listener;
	}

	public void requestSuggestion(SuggestionSearchOption option) {
		final List<SuggestionResult.SuggestionInfo> found = new ArrayList<SuggestionResult.SuggestionInfo>();
		if (!option.citylimit || CITY.equals(option.city)) {
			for (Object[] p : PLACES) {
				if (((String) p[0]).contains(option.keyword)) {
					found.add(new SuggestionResult.SuggestionInfo((String) p[0], CITY, (String) p[1],
							new LatLng((Double) p[2], (Double) p[3])));
				}
			}
		}
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null) {
				listener.onGetSuggestionResult(new SuggestionResult(found));
			}
		});
	}
}
