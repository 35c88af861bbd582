package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Shared bike stations.
 */
public class BikeDataProvider
{
    // The stations in rawData (if any), then, when realtime, those of each city's bike feed. Null
    // when nothing was loaded.
    public NearbyQueryInfo getBikeInfo(String rawData, boolean realtime, ArrayList<String> cityList) throws IOException
    {
        // Null raw data gives null here. The first city's result then becomes the list that the
        // others are added to.
        NearbyQueryInfo bikeInfo = NearbyAPI.parseNearbyResult(rawData);
        if(!realtime)
            return bikeInfo;
        // Cities are fetched in list order. One failed fetch throws and loses all that was
        // gathered. An empty list with no raw data returns null.
        for(String city : cityList)
        {
            NearbyQueryInfo cityInfo = NearbyAPI.getServerData(city + "/bike");
            if(bikeInfo == null)
                bikeInfo = cityInfo;
            else
                bikeInfo.nearbyInfoList.addAll(cityInfo.nearbyInfoList);
        }
        return bikeInfo;
    }
}
