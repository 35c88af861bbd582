package com.calretro.busquery.prepareData;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.io.IOException;

/**
 * Taiwan parking lots: Taipei's handed in as raw data, Taoyuan's and Kaohsiung's from the data server.
 */
public class GetParkingLot
{
    public NearbyQueryInfo parseParkingLotTpe(String rawData)
    {
        // Null raw data gives null.
        return NearbyAPI.parseNearbyResult(rawData);
    }

    public NearbyQueryInfo parseTaoParkingLot() throws IOException
    {
        // A failed fetch, including a 404, throws IOException rather than giving null.
        return NearbyAPI.getServerData("tao/parkinglot");
    }

    public NearbyQueryInfo parseKsnParkingLot() throws IOException
    {
        return NearbyAPI.getServerData("ksn/parkinglot");
    }
}
