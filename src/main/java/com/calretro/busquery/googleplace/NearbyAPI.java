package com.calretro.busquery.googleplace;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The nearby search: its settings, the caches that all queries share, and the calls with which
 * NearbyQueryThread builds, fetches and parses a query. Every answer, and the raw data handed in,
 * is the JSON text {"results":[{"name":..,"type":..,"lat":..,"lng":..,"description":..}],
 * "next_page_token":..}.
 */
public class NearbyAPI
{
    /**
     * The tests expect a place search to give an empty list, not null, while apiEnableFlag is
     * false.
     */
    public static boolean DEBUG = false;
    public static boolean apiEnableFlag = true;
    public static boolean bGetRealtimeMOTCBike = true;
    // seconds
    public static int busLocationUpdateInterval = 30;
    // The data server that every fetch goes to
    public static String serverUrl = "http://localhost:8089";

    /**
     * These caches are static, so every NearbyAPI instance and every test shares them.
     */
    public static ArrayList<NearbyInfo> speedCameraCache;
    public static ArrayList<NearbyInfo> toiletCache;
    public static ArrayList<NearbyInfo> taxiStandCache;
    public static ArrayList<NearbyInfo> parkingLotCache;
    public static ArrayList<NearbyInfo> bikeCache;
    public static ArrayList<NearbyInfo> busPositionCache;
    public static Date bikeCacheTime;
    public static Date busPositionCacheTime;
    public static String bikeCacheCity;
    public static String busPositionCacheCity;
    public static final Object busPositionLock = new Object();

    // The Taiwan cities and their centres (latitude, longitude)
    static final String[] TAIWAN_CITIES = {"tpe", "ntp", "tao", "tch", "tan", "ksn"};
    /**
     * Each row is the centre of the TAIWAN_CITIES entry at the same index, so both arrays must
     * keep the same length and order.
     */
    static final double[][] TAIWAN_CITY_CENTRES = {{25.0375, 121.5637}, {25.0120, 121.4650}, {24.9936, 121.3010},
            {24.1477, 120.6736}, {22.9999, 120.2270}, {22.6273, 120.3014}};

    public String cityCode;
    /**
     * Returned after join, so it holds whatever the query thread left there. Two queries running
     * at once on one instance would share it.
     */
    NearbyQueryInfo nearbyQueryInfo;

    public NearbyAPI(String cityCode)
    {
        this.cityCode = cityCode;
    }

    // Runs the query on a NearbyQueryThread and waits for its result: null when there was none
    public NearbyQueryInfo getNearbyQueryInfo(String region, double latitude, double longitude, String category,
                                              double radius, String pageToken, int maxCount, String rawData)
            throws InterruptedException
    {
        // join makes the call blocking. An interrupt while waiting throws InterruptedException.
        NearbyQueryThread thread = new NearbyQueryThread(this, region, latitude, longitude, category, radius,
                pageToken, maxCount, rawData);
        thread.start();
        thread.join();
        return nearbyQueryInfo;
    }

    static boolean isTourismGroup(String category)
    {
        // This is an exact, case-sensitive match, and a null category throws NullPointerException.
        return category.equals("TWSCENICSPOT") || category.equals("TWRESTAURANT") || category.equals("TWHOTEL")
                || category.equals("TWACTIVITY");
    }

    static boolean isTaiwanCity(String cityCode)
    {
        // This is an exact match against the lowercase codes, for example "tpe".
        return Arrays.asList(TAIWAN_CITIES).contains(cityCode);
    }

    // The codes of the count Taiwan cities nearest to the position, nearest first
    ArrayList<String> getNearestCity(double latitude, double longitude, int count)
    {
        // The centres are wrapped as places so that sortByDistance can order them.
        ArrayList<NearbyInfo> cityList = new ArrayList<NearbyInfo>();
        for(int i = 0; i < TAIWAN_CITIES.length; i++)
        {
            NearbyInfo city = new NearbyInfo();
            city.name = TAIWAN_CITIES[i];
            city.latitude = TAIWAN_CITY_CENTRES[i][0];
            city.longitude = TAIWAN_CITY_CENTRES[i][1];
            cityList.add(city);
        }
        sortByDistance(cityList, latitude, longitude);
        ArrayList<String> nearestCityList = new ArrayList<String>();
        // A count above six gives all six cities. A count of zero or less gives an empty list.
        for(int i = 0; i < count && i < cityList.size(); i++)
            nearestCityList.add(cityList.get(i).name);
        return nearestCityList;
    }

    // Sorts the places nearest first to the position
    public static void sortByDistance(ArrayList<NearbyInfo> nearbyInfoList, final double latitude, final double longitude)
    {
        // The list is sorted in place. The sort is stable, so places at equal distance keep their
        // input order.
        Collections.sort(nearbyInfoList, new Comparator<NearbyInfo>()
        {
            @Override
            public int compare(NearbyInfo a, NearbyInfo b)
            {
                return Double.compare(distance(a, latitude, longitude), distance(b, latitude, longitude));
            }
        });
    }

    // Squared distance in degrees, the longitude scaled at the latitude: enough to order places
    static double distance(NearbyInfo info, double latitude, double longitude)
    {
        // Longitude degrees shrink with latitude. At 25° the factor is about 0.906, so 1° east
        // weighs as 0.906° north.
        double dx = (info.longitude - longitude) * Math.cos(Math.toRadians(latitude));
        double dy = info.latitude - latitude;
        return dx * dx + dy * dy;
    }

    String getQueryUrl(String region, double latitude, double longitude, String category, double radius,
                       String pageToken, int maxCount)
    {
        // Values are appended as they are, with no URL encoding. A double prints with a decimal
        // point, for example "&radius=1000.0".
        String url = serverUrl + "/place/nearbysearch?location=" + latitude + "," + longitude + "&radius=" + radius
                + "&type=" + category + "&region=" + region + "&max=" + maxCount;
        if(pageToken != null)
            url += "&pagetoken=" + pageToken;
        return url;
    }

    // HTTP GET of the url, the body as UTF-8 text; a failed request throws
    public static String getNearbyResult(String url) throws IOException
    {
        // A refused connection or an HTTP error status throws IOException here.
        InputStream in = new URL(url).openStream();
        try
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at the end of the stream. It returns 0 only for a zero-length
            // buffer.
            while((length = in.read(buffer)) > 0)
                body.write(buffer, 0, length);
            return body.toString("UTF-8");
        }
        finally
        {
            // The stream is closed even when reading throws.
            in.close();
        }
    }

    // The parsed answer of the data server to serverUrl + "/" + path, for example "sin/taxistand"
    public static NearbyQueryInfo getServerData(String path) throws IOException
    {
        // The path must not begin with "/", since one is added here.
        return parseNearbyResult(getNearbyResult(serverUrl + "/" + path));
    }

    // Null for null text; malformed text throws JSONException
    public static NearbyQueryInfo parseNearbyResult(String text)
    {
        if(text == null)
            return null;
        JSONObject json = new JSONObject(text);
        // A missing "results", "name", "lat" or "lng" throws JSONException. "type" and
        // "description" become null when absent.
        JSONArray results = json.getJSONArray("results");
        ArrayList<NearbyInfo> nearbyInfoList = new ArrayList<NearbyInfo>();
        for(int i = 0; i < results.length(); i++)
        {
            JSONObject item = results.getJSONObject(i);
            NearbyInfo info = new NearbyInfo();
            info.name = item.getString("name");
            info.type = item.optString("type", null);
            info.latitude = item.getDouble("lat");
            info.longitude = item.getDouble("lng");
            info.description = item.optString("description", null);
            nearbyInfoList.add(info);
        }
        // A missing next_page_token gives null.
        return new NearbyQueryInfo(json.optString("next_page_token", null), nearbyInfoList);
    }

    NearbyQueryInfo parseSpeedCamera(String rawData)
    {
        return parseNearbyResult(rawData);
    }

    NearbyQueryInfo parseToilet(String rawData)
    {
        return parseNearbyResult(rawData);
    }
}
