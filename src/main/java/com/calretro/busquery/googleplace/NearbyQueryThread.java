/*
 * Runs one nearby-places query on its own thread and leaves the answer in the nearbyQueryInfo
 * field of the NearbyAPI it was given. run() clears that field, may take a new category and page
 * token from an "SPTOKEN:" token, then picks a source from the category and api.cityCode. The
 * sources are city data providers, parsers of the caller's rawData, static lists kept on
 * NearbyAPI, or a fetch of the URL built by getQueryUrl. Those static lists are shared by every
 * instance, so results are cloned into and out of them, and bus positions are swapped under
 * NearbyAPI.busPositionLock.
 */
package com.calretro.busquery.googleplace;

import com.calretro.busquery.prepareData.BikeDataProvider;
import com.calretro.busquery.prepareData.BusPositionProvider;
import com.calretro.busquery.prepareData.ChicagoDataProvider;
import com.calretro.busquery.prepareData.CityCodes;
import com.calretro.busquery.prepareData.GetParkingLot;
import com.calretro.busquery.prepareData.GetTpeNtpTrafficImageData;
import com.calretro.busquery.prepareData.LondonDataProvider;
import com.calretro.busquery.prepareData.NewYorkDataProvider;
import com.calretro.busquery.prepareData.SingaporeDataProvider;
import com.calretro.busquery.prepareData.TorontoTrafficCameraProvider;
import com.calretro.busquery.prepareData.WashingtonDataProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * A thread that routes one query by category and city code, with api as its only output channel.
 */
class NearbyQueryThread extends Thread
{
    /**
     * Shared object: run reads cityCode and the URL and parse helpers from it and writes the
     * result into its nearbyQueryInfo field.
     */
    final NearbyAPI api;
    /**
     * May be replaced in run by the category carried inside an "SPTOKEN:" page token.
     */
    String category;
    double latitude;
    double longitude;
    /**
     * Passed to getQueryUrl; for Singapore bikes it is also divided by 1000 before use.
     */
    double radius;
    /**
     * After an "SPTOKEN:" token is unpacked this holds only the part after the inner colon.
     */
    String pageToken;
    int maxCount;
    String region;
    /**
     * Payload handed in by the caller and parsed by many branches; Singapore bikes overwrite it,
     * and bus positions read "0" and "1" as flags.
     */
    String rawData;
    /**
     * Only stores the arguments; nothing is fetched until the thread runs.
     */
    public NearbyQueryThread(NearbyAPI api,
                                    String region, double latitude,
                                    double longitude, String category,
                                    double radius, String pageToken, int maxCount,
                                    String rawData)
    {
        this.api = api;
        this.category = category;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.pageToken = pageToken;
        this.maxCount = maxCount;
        this.region = region;
        this.rawData = rawData;

    }

    @Override
    public void run()
    {
        // Cleared first so that every early return, and an IOException thrown before any
        // assignment, leaves null instead of a previous query's result.
        api.nearbyQueryInfo = null;
        try
        {
            String url;

            // "SPTOKEN:<category>:<token>" overrides the category
            if(pageToken != null && pageToken.startsWith("SPTOKEN:"))
            {
                // Strips the 8-character "SPTOKEN:" prefix. For "SPTOKEN:bike:abc" the inner token
                // is "bike:abc", so category becomes "bike" and pageToken "abc"; with no inner
                // colon both stay unchanged, prefix included.
                String inner_token = pageToken.substring(8);
                int index = inner_token.indexOf(":");
                if(index >= 0)
                {
                    category = inner_token.substring(0, index);
                    pageToken = inner_token.substring(index + 1);
                }

            }

                // Traffic cameras are handled before any URL is built; the Singapore and Toronto
                // providers get no position, rawData or token.
                if(category.equals("trafficcamera") && api.cityCode != null && api.cityCode.equals("sin"))
                {
                    SingaporeDataProvider sdp = new SingaporeDataProvider();
                    api.nearbyQueryInfo = sdp.getTrafficCamera();
                    return;
                }
                else if(category.equals("trafficcamera") && api.cityCode != null && api.cityCode.equals("ttc"))
                {
                    TorontoTrafficCameraProvider provider = new TorontoTrafficCameraProvider();
                    api.nearbyQueryInfo = provider.getTrafficCamera();
                    return;
                }
                else if(category.equals("trafficcamera") && api.cityCode != null && api.cityCode.equals("lon"))
                {
                    // London is the only traffic camera source that is given the position, rawData
                    // and the page token.
                    LondonDataProvider provider = new LondonDataProvider();
                    api.nearbyQueryInfo = provider.getTrafficCamera(latitude, longitude, rawData, pageToken);
                    return;
                }
                else if(category.equals("trafficcamera") && api.cityCode != null &&
                        (api.cityCode.equals("syd") || api.cityCode.equals("hkb") || api.cityCode.equals("tan") || api.cityCode.equals("tch") || api.cityCode.equals("tpe") || api.cityCode.equals("ntp") ||api.cityCode.equals("ksn")) ) //Get Traffic Image from the raw data
                {
                    // All of these city codes share one parser, which reads the camera list from
                    // rawData.
                    GetTpeNtpTrafficImageData get_img = new GetTpeNtpTrafficImageData();
                    api.nearbyQueryInfo = get_img.parseTrafficImage(rawData);
                    return;
                }
                else if(category.equals("highwaycamera")) //Get Taiwan highwaycamera
                {

                    // Matched for any city code, and before the tourism, oil and supermarket
                    // checks.
                    GetTpeNtpTrafficImageData get_img = new GetTpeNtpTrafficImageData();
                    api.nearbyQueryInfo = get_img.parseHighwayImage(rawData);
                    return;
                }
                else if(NearbyAPI.isTourismGroup(category))
                {
                    // Every category that NearbyAPI.isTourismGroup accepts goes to one parser,
                    // which also gets the category.
                    GetTpeNtpTrafficImageData get_img = new GetTpeNtpTrafficImageData();
                    api.nearbyQueryInfo = get_img.parseNearbyAttraction(category, rawData);
                    return;
                }
                else if(category.equals("TAIWANOIL")) //Get gas station in Taiwan
                {
                    GetTpeNtpTrafficImageData get_img = new GetTpeNtpTrafficImageData();
                    api.nearbyQueryInfo = get_img.parseOilData(rawData);
                    return;
                }
                else if(category.equals("TWSUPERMART")) //Get Supermarket in Taiwan
                {
                    GetTpeNtpTrafficImageData get_img = new GetTpeNtpTrafficImageData();
                    api.nearbyQueryInfo = get_img.parseSuperMarket(rawData);
                    return;
                }
                // Reached only by categories not answered above; the URL is used only by the debug
                // print and by the apiEnableFlag branch at the end.
                url = api.getQueryUrl(region, latitude, longitude, category, radius, pageToken, maxCount);

                   if(NearbyAPI.DEBUG)
                    {
                        System.out.println(url);
                        System.out.println("");
                    }

                    // Case-insensitive, unlike the equals checks above, so "SpeedCamera" also
                    // lands here.
                    if(category.equalsIgnoreCase("speedcamera"))
                    {
                        // The cache is static, so a list parsed by any earlier query of this
                        // category is reused whatever the city.
                        if(NearbyAPI.speedCameraCache == null)
                        {
                            if(api.cityCode != null && api.cityCode.equals("sin"))
                            {

                                // Without rawData the result stays null and the cache stays empty.
                                if(rawData == null)
                                    return;
                                SingaporeDataProvider sdp = new SingaporeDataProvider();
                                api.nearbyQueryInfo = sdp.parseSpeedCamera(rawData);
                                // When another query filled the cache while this one parsed, the
                                // fresh result is still returned but the cache is not replaced.
                                if(NearbyAPI.speedCameraCache != null) //in case it has been already set
                                    return;
                                if(api.nearbyQueryInfo != null)
                                {
                                    // ArrayList.clone is a shallow copy, so cache and result are
                                    // separate lists that share the same NearbyInfo objects.
                                    NearbyAPI.speedCameraCache = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
                                }
                                return;
                            }
                            else if(api.cityCode != null && api.cityCode.equals("cta"))
                            {

                                if(rawData == null)
                                    return;
                                ChicagoDataProvider cdp = new ChicagoDataProvider();

                                api.nearbyQueryInfo = cdp.parseSpeedCamera(rawData);
                                if(NearbyAPI.speedCameraCache != null) //in case it has been already set
                                    return;
                                if(api.nearbyQueryInfo != null)
                                {
                                    NearbyAPI.speedCameraCache = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
                                }
                                return;

                            }
                            else if(api.cityCode != null && api.cityCode.equals("lon"))
                            {
                                if(rawData == null)
                                    return;

                                LondonDataProvider ldp = new LondonDataProvider();
                                api.nearbyQueryInfo = ldp.parseSpeedCamera(rawData);
                                if(NearbyAPI.speedCameraCache != null) //in case it has been already set
                                    return;
                                if(api.nearbyQueryInfo != null)
                                {
                                    NearbyAPI.speedCameraCache = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
                                }
                                return;
                            }
                            else if(api.cityCode != null && api.cityCode.equals("nyc"))
                            {
                                if(rawData == null)
                                    return;
                                NewYorkDataProvider nyc = new NewYorkDataProvider();
                                api.nearbyQueryInfo = nyc.parseSpeedCamera(rawData);
                                if(NearbyAPI.speedCameraCache != null) //in case it has been already set
                                    return;
                                if(api.nearbyQueryInfo != null)
                                {
                                    NearbyAPI.speedCameraCache = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
                                }
                                return;
                            }
                            else if(api.cityCode != null && api.cityCode.equals("wdc"))
                            {
                                if(rawData == null)
                                    return;
                                WashingtonDataProvider wdc = new WashingtonDataProvider();
                                api.nearbyQueryInfo = wdc.parseSpeedCamera(rawData);
                                if(NearbyAPI.speedCameraCache != null) //in case it has been already set
                                    return;
                                if(api.nearbyQueryInfo != null)
                                {
                                    NearbyAPI.speedCameraCache = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
                                }
                                return;
                            }
                            // Other cities fall back to the generic parser; this method sets no
                            // cache on this path.
                            api.nearbyQueryInfo = api.parseSpeedCamera(rawData);

                        }
                        else
                            api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>)NearbyAPI.speedCameraCache.clone());
                    }
                    else if(category.equalsIgnoreCase("toilet"))
                    {
                        // The toilet cache is read here but written nowhere in this method.
                        if(NearbyAPI.toiletCache == null)
                            api.nearbyQueryInfo = api.parseToilet(rawData);
                        else
                            api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>)NearbyAPI.toiletCache.clone());
                    }
                    else if(category.equalsIgnoreCase("TAXISTAND"))
                    {
                        if(NearbyAPI.taxiStandCache == null)
                        {
                            // Only Singapore has a taxi stand source, so other cities with an
                            // empty cache get a null result.
                            if(api.cityCode.equals("sin"))
                            {
                                SingaporeDataProvider sdp = new SingaporeDataProvider();
                                api.nearbyQueryInfo = sdp.getTaxiStand();
                                if(api.nearbyQueryInfo != null)
                                    NearbyAPI.taxiStandCache =(ArrayList<NearbyInfo>) api.nearbyQueryInfo.nearbyInfoList.clone();
                            }
                        }
                        else
                            api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>)NearbyAPI.taxiStandCache.clone());
                    }
                    else if(category.equalsIgnoreCase("parkinglot"))
                    {
                        // Parking lots are fetched again on every query; the cache is only written
                        // here, never read.
                        ArrayList<NearbyInfo> totalInfoList;
                        if(api.cityCode != null && api.cityCode.equals("sin"))
                        {
                            SingaporeDataProvider sdp = new SingaporeDataProvider();
                            api.nearbyQueryInfo = sdp.getParkingLot();
                            if(api.nearbyQueryInfo == null)
                                return;
                            // Each branch returns before this point when its provider gives null,
                            // so the copy is always taken from a non-null result.
                            totalInfoList = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
                        }
                        else if(api.cityCode != null && api.cityCode.equals("tpe"))
                        {
                            GetParkingLot parking_lot = new GetParkingLot();
                            api.nearbyQueryInfo = parking_lot.parseParkingLotTpe(rawData);
                            if(api.nearbyQueryInfo == null)
                                return;
                            totalInfoList = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
                        }
                        else if(api.cityCode != null && api.cityCode.equals("tao"))
                        {
                            GetParkingLot parking_lot = new GetParkingLot();
                            api.nearbyQueryInfo = parking_lot.parseTaoParkingLot();
                            if(api.nearbyQueryInfo == null)
                                return;
                            totalInfoList = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
                        }
                        else if(api.cityCode != null && api.cityCode.equals("ksn"))
                        {
                            GetParkingLot parking_lot = new GetParkingLot();
                            api.nearbyQueryInfo = parking_lot.parseKsnParkingLot();
                            if(api.nearbyQueryInfo == null)
                                return;
                            totalInfoList = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
                        }
                        else
                            return;


                        // The cache receives the copy, not the list held by the returned result.
                        NearbyAPI.parkingLotCache = totalInfoList;
                    }
                    else if(category.equalsIgnoreCase("bike"))
                    {
                        // True means the bike cache is young enough and its key matches, so it can
                        // be reused.
                        boolean bUpdateMemoryCache = false;
                        if(NearbyAPI.bikeCacheTime != null)
                        {
                            Date now = new Date();
                            // For example, a cache filled 45,000 ms ago is under the 60,000 ms
                            // limit and is reused; one filled 61,000 ms ago is reloaded.
                            long diffMS = now.getTime() - NearbyAPI.bikeCacheTime.getTime();
                            //less than 60 seconds
                            if(diffMS < 1000 * 60)
                                bUpdateMemoryCache = true;
                        }

                        // Cities that are neither Chicago nor Taiwanese keep an empty list, so
                        // their key is "[]".
                        ArrayList<String> nearestCityList = new ArrayList<String>();
                        if(api.cityCode.equals("cta"))
                        {
                            nearestCityList.add("cta");
                        }
                        else if(NearbyAPI.isTaiwanCity(api.cityCode))
                        {
                            nearestCityList = api.getNearestCity(latitude, longitude, 3);
                        }
                        String cityInfo = nearestCityList.toString();
                        // The list's toString, such as "[cta]", is the cache key, so a different
                        // city list forces a reload even within 60 seconds.
                        if(NearbyAPI.bikeCacheCity != null && !NearbyAPI.bikeCacheCity.equals(cityInfo))
                            bUpdateMemoryCache = false;



                        // Singapore always reloads and never takes the bike cache.
                        if(NearbyAPI.bikeCache == null || bUpdateMemoryCache == false     || api.cityCode.equals("sin") )
                        {
                            boolean bLoadRealTimeBike = true;
                            if(api.cityCode.equals("sin"))
                            {
                                bLoadRealTimeBike = false;
                                // The radius is passed divided by 1000, so 500 becomes 0.5, and
                                // the fetched data replaces rawData.
                                rawData = SingaporeDataProvider.getBikeData(latitude, longitude, radius / 1000.0);
                            }

                            BikeDataProvider bdp = new BikeDataProvider();
                            // Real-time data is requested only outside Singapore and only while
                            // NearbyAPI.bGetRealtimeMOTCBike is set.
                            api.nearbyQueryInfo = bdp.getBikeInfo(rawData, bLoadRealTimeBike && NearbyAPI.bGetRealtimeMOTCBike, nearestCityList);
                            if(api.nearbyQueryInfo != null)
                            {
                                NearbyAPI.bikeCache = (ArrayList<NearbyInfo>)api.nearbyQueryInfo.nearbyInfoList.clone();
                                NearbyAPI.bikeCacheTime = new Date();
                                // Timestamp and key are set only on success, so a failed load
                                // keeps the older cache and its age.
                                NearbyAPI.bikeCacheCity = nearestCityList.toString();
                            }
                        }
                        else
                            api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>)NearbyAPI.bikeCache.clone());

                    }
                    else if(category.equalsIgnoreCase("MASK"))
                    {
                        // MASK queries end here with a null result.
                        return;
                    }
                    else if(category.equals("BusPosition"))
                    {
                        ArrayList<String> cityList = new ArrayList<String>();

                        if(api.cityCode != null && api.cityCode.equals("nyc"))
                        {
                            cityList.add("nyc");
                        }
                        else if(api.cityCode != null && api.cityCode.equals("cta"))
                        {
                            // The Chicago entry carries the position, for example
                            // "cta,41.88,-87.63", so any change of position changes the cache key
                            // and forces a reload.
                            cityList.add("cta"+ "," + latitude + "," + longitude);
                        }
                        else if(api.cityCode != null && api.cityCode.equals("edb"))
                        {
                            cityList.add("edb");
                        }
                        else if(api.cityCode != null && api.cityCode.equals("hon"))
                        {
                            cityList.add("hon");
                        }
                        else if(api.cityCode != null && CityCodes.isBusPositionCity(api.cityCode))
                        {
                            cityList.add(api.cityCode);
                        }
                        else
                        {
                            // Codes not matched above, null included, use the city list returned
                            // for the current position.
                            cityList = api.getNearestCity(latitude, longitude, 3);
                        }

                        boolean bUpdateBusMemoryCache = false;
                        if(NearbyAPI.busPositionCacheTime != null)
                        {
                            Date now = new Date();
                            long diffMS = now.getTime() - NearbyAPI.busPositionCacheTime.getTime();
                            // The interval is multiplied by 1000, so a setting of 30 keeps the
                            // cache fresh for 30,000 ms.
                            if(diffMS < NearbyAPI.busLocationUpdateInterval * 1000)
                                bUpdateBusMemoryCache = true;
                        }

                        // rawData "0" forces the cached positions to be used, when they are of the
                        // same city list. As for bikes, the list's toString is the cache's key.
                        String busCityInfo = cityList.toString();
                        // Reloads when there is no cache or the key differs; a stale cache is
                        // reused only when rawData is "0". With the same key, a stale cache and
                        // rawData "0", the cached list is returned.
                        if(NearbyAPI.busPositionCache == null || !busCityInfo.equals(NearbyAPI.busPositionCacheCity) || (bUpdateBusMemoryCache == false && (rawData == null || !rawData.equals("0"))))
                        {
                            // Real-time positions are asked for only when rawData is null or "1";
                            // any other value reaching here, such as "0" with a new key, loads
                            // without real time.
                            boolean bLoadRealTimeBus = rawData == null || rawData.equals("1");

                            BusPositionProvider busProvider = new BusPositionProvider();
                            NearbyQueryInfo busQueryInfo = busProvider.getBusPosition(cityList, bLoadRealTimeBus);

                            // On failure the old cache, its timestamp and its key stay in place, and the
                            // result stays null.
                            if(busQueryInfo == null)
                                return;
                            // The list, its time and its key change together under the lock, so
                            // the reader below never sees a list paired with another city key.
                            synchronized (NearbyAPI.busPositionLock)
                            {
                                NearbyAPI.busPositionCache = (ArrayList<NearbyInfo>) busQueryInfo.nearbyInfoList.clone();
                                NearbyAPI.busPositionCacheTime = new Date();
                                NearbyAPI.busPositionCacheCity = busCityInfo;
                                api.nearbyQueryInfo = busQueryInfo;
                            }

                        }
                        else
                        {
                            synchronized (NearbyAPI.busPositionLock)
                            {
                                // The copy is made under the lock so it is not taken while the
                                // block above replaces the cache.
                                api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>) NearbyAPI.busPositionCache.clone());
                            }
                        }
                    }
                    else if(category.equalsIgnoreCase("luggage"))
                    {
                        // Luggage queries end here with a null result.
                        return;
                    }
                    else if(NearbyAPI.apiEnableFlag)
                    {
                        // Only categories matched by none of the branches above reach the remote
                        // fetch of the built URL.
                        api.nearbyQueryInfo = NearbyAPI.parseNearbyResult(NearbyAPI.getNearbyResult(url));
                    }
                    else
                    {
                        // With the remote API disabled the result is an empty list, unlike the
                        // null left by the early returns.
                        api.nearbyQueryInfo = new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
                    }
                }
            catch (IOException e) {
                // Any IOException is only printed; nearbyQueryInfo keeps whatever was assigned
                // before the throw, null if nothing was.
                e.printStackTrace();
            }
    }

}
