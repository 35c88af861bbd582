package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.util.ArrayList;

/**
 * Taiwan places handed in as raw data: traffic and highway cameras, tourism places, gas stations
 * and supermarkets.
 */
public class GetTpeNtpTrafficImageData
{
    public NearbyQueryInfo parseTrafficImage(String rawData)
    {
        return NearbyAPI.parseNearbyResult(rawData);
    }

    public NearbyQueryInfo parseHighwayImage(String rawData)
    {
        return NearbyAPI.parseNearbyResult(rawData);
    }

    public NearbyQueryInfo parseOilData(String rawData)
    {
        return NearbyAPI.parseNearbyResult(rawData);
    }

    public NearbyQueryInfo parseSuperMarket(String rawData)
    {
        return NearbyAPI.parseNearbyResult(rawData);
    }

    // Keeps the places whose type is the category, for example TWHOTEL
    public NearbyQueryInfo parseNearbyAttraction(String category, String rawData)
    {
        // Null raw data gives null, not an empty list.
        NearbyQueryInfo queryInfo = NearbyAPI.parseNearbyResult(rawData);
        if(queryInfo == null)
            return null;
        ArrayList<NearbyInfo> nearbyInfoList = new ArrayList<NearbyInfo>();
        for(NearbyInfo info : queryInfo.nearbyInfoList)
        {
            // Places without a type never match, and the match is case-sensitive.
            if(category.equals(info.type))
                nearbyInfoList.add(info);
        }
        // The result keeps the next page token of the raw data and holds only the matching places.
        queryInfo.nearbyInfoList = nearbyInfoList;
        return queryInfo;
    }
}
