package com.calretro.busquery.googleplace;

import java.util.ArrayList;

/**
 * The places of one nearby query and the token of its next page (null when there is none).
 */
public class NearbyQueryInfo
{
    public String nextPageToken;
    public ArrayList<NearbyInfo> nearbyInfoList;

    public NearbyQueryInfo(String nextPageToken, ArrayList<NearbyInfo> nearbyInfoList)
    {
        this.nextPageToken = nextPageToken;
        // The list is kept as given. Callers replace it, or add to it in place.
        this.nearbyInfoList = nearbyInfoList;
    }
}
