package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Bus positions from the cities' feeds on the data server.
 */
public class BusPositionProvider
{
    // The positions of each entry's feed in one list. An entry is a city code, or "city,lat,lng"
    // for the buses around that position.
    public NearbyQueryInfo getBusPosition(ArrayList<String> cityList, boolean realtime) throws IOException
    {
        ArrayList<NearbyInfo> busList = new ArrayList<NearbyInfo>();
        for(String entry : cityList)
        {
            // "sin" gives "sin/busposition?realtime=1". "cta,41.79,-87.59" adds
            // "&location=41.79,-87.59". An entry with two parts ignores the second.
            String[] parts = entry.split(",");
            String path = parts[0] + "/busposition?realtime=" + (realtime ? "1" : "0");
            if(parts.length == 3)
                path += "&location=" + parts[1] + "," + parts[2];
            // One failed feed throws, and no partial list is returned. The result never has a next
            // page token.
            busList.addAll(NearbyAPI.getServerData(path).nearbyInfoList);
        }
        return new NearbyQueryInfo(null, busList);
    }
}
