package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.io.IOException;

/**
 * Singapore: speed cameras handed in as raw data; traffic cameras, taxi stands, parking lots and
 * bikes from the data server.
 */
public class SingaporeDataProvider
{
    public NearbyQueryInfo parseSpeedCamera(String rawData)
    {
        return NearbyAPI.parseNearbyResult(rawData);
    }

    public NearbyQueryInfo getTrafficCamera() throws IOException
    {
        // The path is relative to serverUrl. A 404 or failed fetch throws IOException.
        return NearbyAPI.getServerData("sin/trafficcamera");
    }

    public NearbyQueryInfo getTaxiStand() throws IOException
    {
        return NearbyAPI.getServerData("sin/taxistand");
    }

    public NearbyQueryInfo getParkingLot() throws IOException
    {
        return NearbyAPI.getServerData("sin/parkinglot");
    }

    // The text of the bike stations within distanceKm of the position
    public static String getBikeData(double latitude, double longitude, double distanceKm) throws IOException
    {
        // This returns the unparsed text. The distance goes in kilometres as "dist".
        return NearbyAPI.getNearbyResult(NearbyAPI.serverUrl + "/sin/bike?location=" + latitude + "," + longitude
                + "&dist=" + distanceKm);
    }
}
