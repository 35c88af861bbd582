package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.util.ArrayList;

/**
 * London speed and traffic cameras, handed in as raw data.
 */
public class LondonDataProvider
{
    // Traffic cameras a page
    static final int PAGE_SIZE = 20;

    public NearbyQueryInfo parseSpeedCamera(String rawData)
    {
        return NearbyAPI.parseNearbyResult(rawData);
    }

    // The cameras nearest first, PAGE_SIZE a page from the index in pageToken (null: 0). When more
    // remain, the next page is asked for with "SPTOKEN:trafficcamera:<next index>".
    public NearbyQueryInfo getTrafficCamera(double latitude, double longitude, String rawData, String pageToken)
    {
        NearbyQueryInfo queryInfo = NearbyAPI.parseNearbyResult(rawData);
        if(queryInfo == null)
            return null;
        ArrayList<NearbyInfo> cameraList = queryInfo.nearbyInfoList;
        // The sort works in place on the parsed list, so each page is cut from the same
        // nearest-first order.
        NearbyAPI.sortByDistance(cameraList, latitude, longitude);
        // The token must be the bare index, for example "20", not the "SPTOKEN:trafficcamera:20"
        // handed out. A start past the list throws.
        int start = pageToken == null ? 0 : Integer.parseInt(pageToken);
        int end = Math.min(start + PAGE_SIZE, cameraList.size());
        // With 21 cameras the first page is cameras 0 to 19 and gets "SPTOKEN:trafficcamera:20".
        // The second page holds one camera and gets null.
        String nextPageToken = end < cameraList.size() ? "SPTOKEN:trafficcamera:" + end : null;
        return new NearbyQueryInfo(nextPageToken, new ArrayList<NearbyInfo>(cameraList.subList(start, end)));
    }
}
