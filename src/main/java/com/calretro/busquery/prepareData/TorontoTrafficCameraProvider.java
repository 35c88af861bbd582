/*
 * Fetches the cameras from the data server's ttc/trafficcamera path through
 * NearbyAPI.getServerData, so a failed request reaches the caller as IOException.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.io.IOException;

/**
 * Toronto traffic cameras from the data server.
 */
public class TorontoTrafficCameraProvider
{
    public NearbyQueryInfo getTrafficCamera() throws IOException
    {
        return NearbyAPI.getServerData("ttc/trafficcamera");
    }
}
