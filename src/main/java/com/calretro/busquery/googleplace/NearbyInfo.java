package com.calretro.busquery.googleplace;

/**
 * One place found by a nearby query.
 */
public class NearbyInfo
{
    /**
     * Coordinates are in degrees. type and description may be null.
     */
    public String name;
    public String type;
    public double latitude;
    public double longitude;
    public String description;
}
