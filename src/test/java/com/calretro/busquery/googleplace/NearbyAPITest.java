/*
 * Starts stubs/DataServer.java as a child JVM on a free port, points NearbyAPI.serverUrl at it,
 * and drives each category through getNearbyQueryInfo. Each test checks the names returned, the
 * page tokens, and whether the static caches keep or drop results. NearbyAPI holds its settings
 * and caches in static fields, so resetCaches runs before each test. Tests that switch serverUrl
 * to DEAD_SERVER use a non-null answer to show it came from a cache, because any fetch from there
 * fails.
 */
package com.calretro.busquery.googleplace;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Every job through NearbyAPI.getNearbyQueryInfo, against the data server stand-in in stubs/.
 */
public class NearbyAPITest
{
    /**
     * The child process running the data server; it is stopped after the last test.
     */
    static Process dataServer;
    static String dataServerUrl;
    // Nothing listens there: every fetch fails
    static final String DEAD_SERVER = "http://localhost:1";

    @BeforeClass
    public static void startDataServer() throws IOException
    {
        // Port "0" lets the server choose a free port. The paths stubs/DataServer.java and its
        // stubs/data folder are relative, so tests must run from the project folder.
        dataServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DataServer.java", "0")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(dataServer.getInputStream())).readLine();
        dataServerUrl = line.substring(line.indexOf("http://"));
    }

    @AfterClass
    public static void stopDataServer()
    {
        dataServer.destroy();
    }

    @Before
    public void resetCaches()
    {
        // The URL and apiEnableFlag are restored because some tests change them, and the caches
        // are cleared so no test sees another's data.
        NearbyAPI.serverUrl = dataServerUrl;
        NearbyAPI.apiEnableFlag = true;
        NearbyAPI.speedCameraCache = null;
        NearbyAPI.toiletCache = null;
        NearbyAPI.taxiStandCache = null;
        NearbyAPI.parkingLotCache = null;
        NearbyAPI.bikeCache = null;
        NearbyAPI.busPositionCache = null;
        NearbyAPI.bikeCacheTime = null;
        NearbyAPI.busPositionCacheTime = null;
        NearbyAPI.bikeCacheCity = null;
        NearbyAPI.busPositionCacheCity = null;
    }

    /**
     * Fixes region "TW", radius 1000 and at most 20 places, leaving only what each test varies.
     */
    static NearbyQueryInfo query(String cityCode, String category, double latitude, double longitude,
                                 String pageToken, String rawData) throws InterruptedException
    {
        return new NearbyAPI(cityCode).getNearbyQueryInfo("TW", latitude, longitude, category, 1000, pageToken, 20, rawData);
    }

    static String names(NearbyQueryInfo queryInfo)
    {
        ArrayList<String> names = new ArrayList<String>();
        for(NearbyInfo info : queryInfo.nearbyInfoList)
            names.add(info.name);
        return String.join(", ", names);
    }

    /**
     * Takes (type, name) pairs and puts every item at 25.03,121.56. For example, ("TWHOTEL",
     * "Grand Hotel") gives {"results":[{"type":"TWHOTEL","name":"Grand
     * Hotel","lat":25.03,"lng":121.56}]}. An odd count reads past the array's end.
     */
    static String rawData(String... typesAndNames)
    {
        ArrayList<String> items = new ArrayList<String>();
        for(int i = 0; i < typesAndNames.length; i += 2)
            items.add("{\"type\":\"" + typesAndNames[i] + "\",\"name\":\"" + typesAndNames[i + 1] + "\",\"lat\":25.03,\"lng\":121.56}");
        return "{\"results\":[" + String.join(",", items) + "]}";
    }

    @Test
    public void placeSearchPagesThroughTheDataServer() throws Exception
    {
        NearbyAPI api = new NearbyAPI("tpe");
        // maxCount 1 makes the server return one place and, since more remain, next_page_token
        // "1", the index of the next item.
        NearbyQueryInfo page = api.getNearbyQueryInfo("TW", 25.0330, 121.5290, "restaurant", 1000, null, 1, null);
        assertEquals("Yongkang Noodles", names(page));
        assertEquals("1", page.nextPageToken);
        // The token is passed back unchanged, so the server starts at index 1. The null token that
        // follows shows that no restaurant remains.
        page = api.getNearbyQueryInfo("TW", 25.0330, 121.5290, "restaurant", 1000, page.nextPageToken, 1, null);
        assertEquals("Dongmen Dumplings", names(page));
        assertNull(page.nextPageToken);

        // A failed fetch leaves no result, not the one before it
        NearbyAPI.serverUrl = DEAD_SERVER;
        assertNull(api.getNearbyQueryInfo("TW", 25.0330, 121.5290, "restaurant", 1000, null, 1, null));

        NearbyAPI.apiEnableFlag = false;
        // With apiEnableFlag false the test expects an empty list, not null.
        assertEquals(0, query("tpe", "restaurant", 25.0330, 121.5290, null, null).nearbyInfoList.size());
    }

    @Test
    public void trafficCamerasComeFromTheServerOrTheRawData() throws Exception
    {
        // Singapore and Toronto cameras come from the server with no raw data, while Kaohsiung's
        // come from the raw data.
        assertEquals("AYE Jurong Town Hall, PIE Bukit Timah", names(query("sin", "trafficcamera", 1.3, 103.8, null, null)));
        assertEquals("Yonge St / Bloor St", names(query("ttc", "trafficcamera", 43.67, -79.38, null, null)));
        assertEquals("Xinyi Rd", names(query("ksn", "trafficcamera", 22.6, 120.3, null, rawData("cctv", "Xinyi Rd"))));
    }

    @Test
    public void londonTrafficCamerasComeNearestFirstTwentyAPage() throws Exception
    {
        ArrayList<String> items = new ArrayList<String>();
        // 21 cameras on one longitude at latitudes 51.500 to 51.520. The query point 51.53 lies
        // north of all of them, so Cam 20 is nearest and Cam 0 farthest.
        for(int i = 0; i < 21; i++)
            items.add("{\"name\":\"Cam " + i + "\",\"lat\":" + (51.50 + i * 0.001) + ",\"lng\":-0.12}");
        String cameras = "{\"results\":[" + String.join(",", items) + "]}";

        NearbyQueryInfo page = query("lon", "trafficcamera", 51.53, -0.12, null, cameras);
        assertEquals(20, page.nearbyInfoList.size());
        assertEquals("Cam 20", page.nearbyInfoList.get(0).name);
        assertEquals("SPTOKEN:trafficcamera:20", page.nextPageToken);

        // The SPTOKEN token brings its own category with it
        page = query("lon", "restaurant", 51.53, -0.12, page.nextPageToken, cameras);
        // The second page starts at index 20 and holds the one camera left; its end equals the
        // list size, so no token follows.
        assertEquals("Cam 0", names(page));
        assertNull(page.nextPageToken);
    }

    @Test
    public void rawDataCategoriesParseTheRawData() throws Exception
    {
        String places = rawData("TWHOTEL", "Grand Hotel", "TWSCENICSPOT", "Taipei 101");
        // The tourism categories keep only items whose type matches, while the four categories in
        // the loop return every item unfiltered.
        assertEquals("Grand Hotel", names(query("tpe", "TWHOTEL", 25.03, 121.56, null, places)));
        assertEquals("Taipei 101", names(query("tpe", "TWSCENICSPOT", 25.03, 121.56, null, places)));
        for(String category : new String[] {"highwaycamera", "TAIWANOIL", "TWSUPERMART", "toilet"})
            assertEquals(category, "Grand Hotel, Taipei 101", names(query("tpe", category, 25.03, 121.56, null, places)));
        // Toilets without raw data give null.
        assertNull(query("tpe", "toilet", 25.03, 121.56, null, null));
    }

    @Test
    public void speedCamerasAreCachedForTheirCities() throws Exception
    {
        // The test expects null without raw data. The first raw data fills the cache, and the
        // second ("B") is ignored in favour of the cached "A".
        for(String city : new String[] {"sin", "cta", "lon", "nyc", "wdc"})
        {
            NearbyAPI.speedCameraCache = null;
            assertNull(query(city, "speedcamera", 0, 0, null, null));
            assertEquals(city, "A", names(query(city, "speedcamera", 0, 0, null, rawData("speedcamera", "A"))));
            assertEquals(city, "A", names(query(city, "speedcamera", 0, 0, null, rawData("speedcamera", "B"))));
        }

        NearbyAPI.speedCameraCache = null;
        // For "syd" nothing is cached: each call parses its own raw data, and a call without raw
        // data gives null.
        assertEquals("A", names(query("syd", "speedcamera", 0, 0, null, rawData("speedcamera", "A"))));
        assertEquals("B", names(query("syd", "speedcamera", 0, 0, null, rawData("speedcamera", "B"))));
        assertNull(query("syd", "speedcamera", 0, 0, null, null));
    }

    @Test
    public void taxiStandsComeFromTheServerAndStayCached() throws Exception
    {
        // London has no taxi-stand source. Singapore's stands, once fetched, are still served
        // after the server goes dead.
        assertNull(query("lon", "TAXISTAND", 1.3, 103.8, null, null));
        assertEquals("Orchard Road Taxi Stand", names(query("sin", "TAXISTAND", 1.3, 103.8, null, null)));
        NearbyAPI.serverUrl = DEAD_SERVER;
        assertEquals("Orchard Road Taxi Stand", names(query("sin", "TAXISTAND", 1.3, 103.8, null, null)));
    }

    @Test
    public void parkingLotsComeFromTheServerOrTheTaipeiRawData() throws Exception
    {
        assertEquals("Marina Square Car Park", names(query("sin", "parkinglot", 1.3, 103.8, null, null)));
        assertEquals("Taoyuan Station Parking", names(query("tao", "parkinglot", 25.0, 121.3, null, null)));
        assertEquals("Kaohsiung Arena Parking", names(query("ksn", "parkinglot", 22.6, 120.3, null, null)));
        assertEquals("Tower Parking", names(query("tpe", "parkinglot", 25.0, 121.5, null, rawData("parkinglot", "Tower Parking"))));
        // New York has no parking-lot source, so the result is null.
        assertNull(query("nyc", "parkinglot", 40.7, -74.0, null, null));
    }

    @Test
    public void bikesComeFromTheNearestCitiesAndAreCachedForThem() throws Exception
    {
        assertEquals("Raffles Place Bikes, Clarke Quay Bikes", names(query("sin", "bike", 1.2840, 103.8514, null, null)));
        assertEquals("Millennium Park Divvy", names(query("cta", "bike", 41.88, -87.62, null, null)));
        String taipei = "Taipei City Hall YouBike, Banqiao Station YouBike, Taoyuan Station YouBike";
        // The expected names follow the three TAIWAN_CITY_CENTRES nearest to 25.04,121.56: tpe,
        // then ntp, then tao.
        assertEquals(taipei, names(query("tpe", "bike", 25.04, 121.56, null, null)));

        // Within 60 s the same cities come from the cache, other cities are loaded anew
        NearbyAPI.serverUrl = DEAD_SERVER;
        // "ntp" at the same position resolves to the same nearest cities and is served from the
        // cache. Kaohsiung's nearest cities differ, so it needs a fetch and gets null.
        assertEquals(taipei, names(query("ntp", "bike", 25.04, 121.56, null, null)));
        assertNull(query("ksn", "bike", 22.6, 120.3, null, null));
        // Backdating the cache by 61 s makes it stale, so a reload is forced, and that reload
        // fails.
        NearbyAPI.bikeCacheTime = new Date(System.currentTimeMillis() - 61 * 1000);
        assertNull(query("tpe", "bike", 25.04, 121.56, null, null));
    }

    @Test
    public void busPositionsComeFromEachCitysFeedOrTheNearestCities() throws Exception
    {
        String[][] expected = {{"nyc", "M15 Bus"}, {"cta", "CTA 6 Hyde Park, CTA 151 Union Station"}, {"edb", "Lothian 22"},
                {"hon", "TheBus 2"}, {"sin", "SBS 36"}, {"lon", "Route 73"}};
        for(String[] cityAndNames : expected)
        {
            NearbyAPI.busPositionCache = null;
            assertEquals(cityAndNames[0], cityAndNames[1], names(query(cityAndNames[0], "BusPosition", 41.79, -87.59, null, null)));
        }
        NearbyAPI.busPositionCache = null;
        // An unknown city code at a Taipei position yields the buses of the same three nearest
        // Taiwan cities.
        assertEquals("Taipei 307, New Taipei 920, Taoyuan 5", names(query("xyz", "BusPosition", 25.04, 121.56, null, null)));
    }

    @Test
    public void busPositionsAreCachedWithinTheInterval() throws Exception
    {
        assertEquals("M15 Bus", names(query("nyc", "BusPosition", 40.75, -73.98, null, null)));
        NearbyAPI.serverUrl = DEAD_SERVER;
        // Within busLocationUpdateInterval (30 s) the cached positions are returned without a
        // fetch.
        assertEquals("M15 Bus", names(query("nyc", "BusPosition", 40.75, -73.98, null, null)));

        // Raw data "0" keeps an old cache; anything else reloads it
        NearbyAPI.busPositionCacheTime = new Date(System.currentTimeMillis() - 31 * 1000);
        assertEquals("M15 Bus", names(query("nyc", "BusPosition", 40.75, -73.98, null, "0")));
        assertNull(query("nyc", "BusPosition", 40.75, -73.98, null, "1"));

        // Another city, or Chicago at another position, is not served the cache of the first
        NearbyAPI.serverUrl = dataServerUrl;
        // A different city loads anew even with raw data "0".
        assertEquals("Lothian 22", names(query("edb", "BusPosition", 55.95, -3.19, null, "0")));
        assertEquals("CTA 6 Hyde Park, CTA 151 Union Station", names(query("cta", "BusPosition", 41.79, -87.59, null, null)));
        NearbyAPI.serverUrl = DEAD_SERVER;
        // Chicago at a different position is not served the cached Chicago positions, so the fetch
        // fails and gives null.
        assertNull(query("cta", "BusPosition", 41.88, -87.63, null, null));
    }
}
