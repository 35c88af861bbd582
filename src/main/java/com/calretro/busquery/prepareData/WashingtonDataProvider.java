package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

/**
 * Washington speed cameras, handed in as raw data.
 */
public class WashingtonDataProvider
{
    public NearbyQueryInfo parseSpeedCamera(String rawData)
    {
        // Null raw data gives null.
        return NearbyAPI.parseNearbyResult(rawData);
    }
}
