/*
 * Runs an image search for one query off the main thread and hands back a list of image URLs.
 * doInBackground first POSTs a JSON query to DataConfig.serpsbotUrl and reads the strings in
 * data.results. If that throws or yields nothing and DataConfig.useBing is set, it then GETs Bing
 * image search and reads each contentUrl instead. Results and error are kept in fields and passed
 * to the Callback on the main thread in onPostExecute. As with any AsyncTask, each instance can be
 * executed only once.
 */
package oblevan.greetingscards;

import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageAPISearcher extends AsyncTask<Void, Void, Void> {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    static String host = "https://api.bing.microsoft.com";
    static String path = "/v7.0/images/search";

    /**
     * result is the String[] of unique URLs, or null after a failure; error is null unless the
     * last request attempted threw.
     */
    public interface Callback {
        void onComplete(Object result, Error error);
    }
    private Callback mCallback;

    private String mSearchStr;
    private Boolean mVerticalOnly;
    private Error mError;
    private String[] mSearchResults;


    /**
     * verticalOnly must not be null: it is unboxed in the if below and in doInBackground.
     */
    public ImageAPISearcher(String searchStr, Callback cb, Boolean verticalOnly) {
        mSearchStr = searchStr;
        mCallback = cb;
        mVerticalOnly = verticalOnly;

        if (verticalOnly) {
            searchVertical = ",iar:t";
        } else {
            searchVertical = "";
        }
    }

    protected void onPreExecute() {
        super.onPreExecute();

    }

    /**
     * Holds ",iar:t" or ""; only the part after the comma, "iar:t", is sent as the tbs value.
     */
    private String searchVertical;


    // Queries the primary image API first and falls back to Bing when it yields nothing.
    protected Void doInBackground(Void... params) {
        try {

            // For query "cat" with verticalOnly set, the body becomes
            // {"query":"cat","tbs":"iar:t"}.
            JSONObject myREQ2 = new JSONObject();
            try {
                myREQ2.put("query", mSearchStr);
                // Google's tbs filter: iar:t asks for tall images.
                if (mVerticalOnly) myREQ2.put("tbs", searchVertical.substring(1));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ArrayList<String> arr1 = new ArrayList<String>();
            RequestBody body1 = RequestBody.create(JSON, myREQ2.toString());
            OkHttpClient client1 = new OkHttpClient();
            Request request2 = new Request.Builder().url(DataConfig.serpsbotUrl).post(body1).addHeader("X-API-KEY", DataConfig.SERPSBOT_API_KEY).build();
            Response response2 = client1.newCall(request2).execute();
            // string() reads the whole body into memory; getJSONObject then throws if "data" or
            // "results" is missing, which the catch below turns into mError.
            String json2 = response2.body().string();
            JSONObject jsonObject2a = new JSONObject(json2);
            JSONObject jsonObject2 = jsonObject2a.getJSONObject("data");
            JSONArray resultsJsonArray2 = jsonObject2.getJSONArray("results");
            for (int k = 0; k < resultsJsonArray2.length(); k++) {
                String resultElem2 = resultsJsonArray2.getString(k);
                arr1.add(resultElem2);
            }

            // LinkedHashSet drops duplicates but keeps first-seen order: ["a","b","a"] becomes
            // ["a","b"].
            LinkedHashSet<String> uniqueList = new LinkedHashSet<String>(arr1);
            String[] iArray1 = uniqueList.toArray(new String[0]);

            mSearchResults = iArray1;

        } catch (Exception e) {
            e.printStackTrace();
            mError = new Error(e.getMessage(), e);
            mSearchResults = null;
        } finally {

            // The finally block runs after success as well as after failure, so an empty result
            // list also triggers the fallback. If useBing is off, an error from the first request
            // is kept.
            if ((mSearchResults == null || mSearchResults.length == 0) && DataConfig.useBing) {
                try {

                    ArrayList<String> arr1 = new ArrayList<String>();

                    String url1 = host + path + "?q=" + URLEncoder.encode(mSearchStr, "UTF-8");
                    if (mVerticalOnly) {
                        // The aspect=tall parameter replaces the plain URL rather than being
                        // appended to it, so the query is still encoded only once.
                        url1 = host + path + "?q=" + URLEncoder.encode(mSearchStr, "UTF-8") +"&aspect=tall";
                    }


                    OkHttpClient client2 = new OkHttpClient();
                    Request request3 = new Request.Builder().url(url1).addHeader("Ocp-Apim-Subscription-Key", DataConfig.BING_API_KEY).build();
                    Response response3 = client2.newCall(request3).execute();
                    String json3 = response3.body().string();
                    JSONObject jsonObject3 = new JSONObject(json3);
                    // Bing returns results in a "value" array of objects; each contributes its
                    // contentUrl string.
                    JSONArray resultsJsonArray3 = jsonObject3.getJSONArray("value");
                    for (int k1 = 0; k1 < resultsJsonArray3.length(); k1++) {
                        JSONObject resultElem3 = resultsJsonArray3.getJSONObject(k1);
                        String url1result = resultElem3.getString("contentUrl");
                        arr1.add(url1result);
                    }

                    LinkedHashSet<String> uniqueList = new LinkedHashSet<String>(arr1);
                    String[] iArray2 = uniqueList.toArray(new String[0]);

                    mSearchResults = iArray2;
                    // A successful fallback clears any error left by the first request, so the
                    // caller sees only the fallback's results.
                    mError = null;

                } catch (Exception e) {
                    e.printStackTrace();
                    mError = new Error(e.getMessage(), e);
                    mSearchResults = null;
                }


            }

        }





        return null;
    }

    /**
     * Runs on the main thread after doInBackground. The callback can get a non-null empty array
     * with a null error when the last search succeeded but found nothing.
     */
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);

        if (mCallback != null) {
            mCallback.onComplete(mSearchResults, mError);
        }


    }
}
