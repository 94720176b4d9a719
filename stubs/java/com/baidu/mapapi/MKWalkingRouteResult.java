// Stand-in for com.baidu.mapapi.MKWalkingRouteResult of the Baidu Map SDK 1.x (map renderer and geo search): the
// result of a search for a walking route. The app never searches for one, so it carries nothing here.
package com.baidu.mapapi;

public class MKWalkingRouteResult {
}
