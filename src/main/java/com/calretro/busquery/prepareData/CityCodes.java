package com.calretro.busquery.prepareData;

/**
 * What each city code offers.
 */
public class CityCodes
{
    // The cities with a bus-position feed of their own
    public static boolean isBusPositionCity(String cityCode)
    {
        // The match is exact and lowercase, and a null code throws NullPointerException.
        return cityCode.equals("sin") || cityCode.equals("lon");
    }
}
