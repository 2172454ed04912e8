/*
 * Fetches the info text for a video id with a blocking HTTP GET on one shared OkHttp client, and
 * passes the response body to VideoInfoParser.parse, whose result is returned.
 */
package com.ixlavio.SubTrans.dict;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoInfoFetcher 
{

    private static String BASE_URL = "http://www.youtube.com/get_video_info?video_id=";

    private static OkHttpClient client  = new OkHttpClient();

    public static String fetchVideoInfo(String videoId)
    {

        try
        {
            URL url = new URL(BASE_URL+videoId);
            
            Request request = new Request.Builder().url(url).build();
            // execute() blocks the calling thread until the response arrives.
            Response response = client.newCall(request).execute();

            return VideoInfoParser.parse(response.body().string());
        }

        catch(MalformedURLException mue)
        {
            mue.printStackTrace();
        }
        
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }

        // Reached only after an exception was printed, so callers must handle null.
        return null;
    }
}
