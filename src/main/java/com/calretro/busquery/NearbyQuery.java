/*
 * Command-line entry that turns its arguments into one nearby query and runs it through
 * NearbyAPI.getNearbyQueryInfo, which waits for the query's thread to finish. The region is the
 * default locale's country and the query asks for at most 20 places.
 */
package com.calretro.busquery;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Runs one nearby query and prints the places found, one a line, and the next page token:
 * cityCode category latitude longitude radius [rawDataFile|-] [pageToken]
 */
public class NearbyQuery
{
    public static void main(String[] args) throws Exception
    {
        // With fewer than five arguments it exits with status 2 before parsing anything.
        if(args.length < 5)
        {
            System.err.println("usage: cityCode category latitude longitude radius [rawDataFile|-] [pageToken]");
            System.exit(2);
        }
        String rawData = null;
        // A "-" in the sixth place skips the raw-data file but still lets a page token follow in
        // the seventh. The file is read whole as UTF-8 and trimmed.
        if(args.length > 5 && !args[5].equals("-"))
            rawData = new String(Files.readAllBytes(Paths.get(args[5])), "UTF-8").trim();
        String pageToken = args.length > 6 ? args[6] : null;

        // The call takes category (args[1]) after the coordinates. A malformed number makes
        // Double.parseDouble throw NumberFormatException out of main.
        NearbyQueryInfo queryInfo = new NearbyAPI(args[0]).getNearbyQueryInfo(Locale.getDefault().getCountry(),
                Double.parseDouble(args[2]), Double.parseDouble(args[3]), args[1], Double.parseDouble(args[4]),
                pageToken, 20, rawData);
        if(queryInfo == null)
        {
            System.out.println("no result");
            return;
        }
        for(NearbyInfo info : queryInfo.nearbyInfoList)
        {
            System.out.println(info.name + "\t" + info.latitude + "," + info.longitude
                    + (info.type == null ? "" : "\t" + info.type) + (info.description == null ? "" : "\t" + info.description));
        }
        // String concatenation prints a null token as "null", which marks the last page.
        System.out.println(queryInfo.nearbyInfoList.size() + " found, next page token: " + queryInfo.nextPageToken);
    }
}
