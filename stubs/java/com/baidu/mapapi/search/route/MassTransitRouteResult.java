// Stand-in for the Baidu map SDK's MassTransitRouteResult: named by the route listener only.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class MassTransitRouteResult extends SearchResult {
}
