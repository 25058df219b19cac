/*
 * Runs one image search against the Bing API on an AsyncTask worker thread and reports the outcome
 * back on the UI thread. doInBackground builds the query URL, fetches it with OkHttp, collects
 * each result's contentUrl and drops repeats. It leaves either the URL array or an Error in
 * fields. onPostExecute runs after the background step ends and hands those fields to the
 * callback, so the fields are how the result crosses from one thread to the other.
 */
package oblevan.greetingscards;

import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches Bing's image API off the UI thread. It hands the callback an array of unique image URLs
 * in first-seen order, or null plus an Error.
 */
public class BingSearcher extends AsyncTask<Void, Void, Void> {
    static String host = "https://api.bing.microsoft.com";
    static String path = "/v7.0/images/search";

    /**
     * On success result is a String[] and error is null; on failure result is null and error holds
     * the cause.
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
     * verticalOnly is unboxed inside the try in doInBackground, so a null there is caught and
     * reaches the callback as an Error.
     */
    public BingSearcher(String searchStr, Callback cb, Boolean verticalOnly) {
        mSearchStr = searchStr;
        mCallback = cb;
        mVerticalOnly = verticalOnly;
    }

    protected Void doInBackground(Void... params) {
        try {
            // URLEncoder turns spaces into '+', so "good night" becomes ?q=good+night.
            String url = host + path + "?q=" + URLEncoder.encode(mSearchStr, "UTF-8");
            // aspect=tall asks for portrait images when only vertical results are wanted.
            if (mVerticalOnly) {
                url = url + "&aspect=tall";
            }

            Request request = new Request.Builder().url(url).addHeader("Ocp-Apim-Subscription-Key", DataConfig.BING_API_KEY).build();
            Response response = new OkHttpClient().newCall(request).execute();
            // A body without a "value" array throws JSONException, which the catch below turns
            // into an Error.
            JSONArray values = new JSONObject(response.body().string()).getJSONArray("value");

            ArrayList<String> urls = new ArrayList<String>();
            for (int i = 0; i < values.length(); i++) {
                urls.add(values.getJSONObject(i).getString("contentUrl"));
            }
            // The LinkedHashSet keeps the first copy of each URL in order, e.g. [a, b, a] becomes
            // [a, b].
            mSearchResults = new LinkedHashSet<String>(urls).toArray(new String[0]);
        } catch (Exception e) {
            e.printStackTrace();
            // Network, body and JSON failures all end here, with the message and the exception
            // kept together.
            mError = new Error(e.getMessage(), e);
            mSearchResults = null;
        }
        return null;
    }

    protected void onPostExecute(Void param) {
        super.onPostExecute(param);

        // With no callback the result is simply dropped.
        if (mCallback != null) {
            mCallback.onComplete(mSearchResults, mError);
        }
    }
}
