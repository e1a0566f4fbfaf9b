/*
 * Tests the station search screen and the search history store. startSearch() registers a user,
 * opens the screen and keeps its map and key field in fields, then waits until markers with titles
 * appear. The map tests search by station number and by a place suggestion and check the centre
 * and markers. The history test uses the SearchHistory singleton directly.
 */
package com.torraren.bicyclexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.torraren.bicyclexa.storage.SearchHistory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SearchTest extends AppTestBase {

	/**
	 * These three are set by startSearch(), which each map test must call first.
	 */
	private SearchActivity search;
	private BaiduMap map;
	private AutoCompleteTextView key;

	private void startSearch() {
		registerUser(newMobile(), "abc123");
		search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		map = ((MapView) search.findViewById(R.id.bmapView)).getMap();
		key = (AutoCompleteTextView) search.findViewById(R.id.searchkey);
		waitUntil(() -> titles().size() > 0);
	}

	/**
	 * Markers without a title are left out, so only titled station markers are compared.
	 */
	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (Marker m : map.getMarkers()) {
			if (m.getTitle() != null) titles.add(m.getTitle());
		}
		return titles;
	}

	@Test
	public void stationNumberSearchCentresOnTheStation() {
		startSearch();
		key.setText("61010003");
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The map moves after the search completes, so the test waits for the latitude and then
		// checks the longitude.
		waitUntil(() -> Math.abs(map.getMapStatus().target.latitude - 34.2546) < 1e-6);
		assertEquals(108.9530, map.getMapStatus().target.longitude, 1e-6);
		assertTrue(titles().contains("南门"));
	}

	@Test
	public void placeSuggestionShowsStationsNearIt() {
		startSearch();
		key.setText("大雁塔");
		// Suggestions arrive through posted work. Idling the main looper fills the adapter before
		// its count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, key.getAdapter().getCount());
		assertEquals("大雁塔", ((SuggestionResult.SuggestionInfo) key.getAdapter().getItem(0)).key);
		// Picking suggestion 0 centres the map on the place, and only the station near it is left
		// as a titled marker.
		key.getOnItemClickListener().onItemClick(null, null, 0, 0);
		waitUntil(() -> titles().equals(Arrays.asList("大雁塔北广场")));
		assertEquals(34.2243, map.getMapStatus().target.latitude, 1e-6);
	}

	@Test
	public void historyKeepsTheLastTenTermsInItsTenSlots() {
		// Clearing first makes the slot contents depend only on this test.
		SearchHistory.getInstance().clearHistory();
		for (int i = 0; i < 12; i++) {
			SearchHistory.getInstance().addEntry("term" + i);
		}
		// Entries fill ten slots in turn and wrap around. Entry i goes to slot i % 10, so term10
		// and term11 overwrite slots 0 and 1. The list comes back in slot order, not in order of
		// use.
		List<String> expected = Arrays.asList("term10", "term11", "term2", "term3", "term4", "term5", "term6", "term7", "term8", "term9");
		assertEquals(expected, SearchHistory.getInstance().getHistory());
		// Running init again rebuilds the store from the application, so an unchanged list shows
		// that the history is kept across a reload.
		SearchHistory.init(RuntimeEnvironment.getApplication());
		assertEquals(expected, SearchHistory.getInstance().getHistory());
	}
}
