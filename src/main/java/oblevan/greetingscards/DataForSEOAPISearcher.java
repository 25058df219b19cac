/*
 * Runs an image search off the main thread and reports the outcome through Callback once
 * onPostExecute runs on the main thread. doInBackground asks DataForSEO first, and its finally
 * block then tries Serpsbot and afterwards Bing, each only when the results so far are null or
 * empty and its DataConfig switch is on. All three sources write the shared mSearchResults and
 * mError fields, so the last attempt made decides what the callback sees. Each source's URLs are
 * deduplicated in first-seen order before being stored.
 */
package oblevan.greetingscards;

import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up image URLs in the background, trying DataForSEO, then Serpsbot, then Bing, and hands
 * the deduplicated URL array (or null) to the callback on the main thread, with the last error
 * when no source answered.
 */
public class DataForSEOAPISearcher extends AsyncTask<Void, Void, Void> {

    static String host = "https://api.bing.microsoft.com";
    static String path = "/v7.0/images/search";

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Query text: escaped into the DataForSEO JSON body, sent as a Serpsbot JSON field, and
     * URL-encoded into the Bing query.
     */
    private String mSearchStr;
    private Callback mCallback;
    /**
     * Null unless an attempt threw. DataForSEO returning zero items leaves it null, so the
     * callback can get an empty array with no error when no fallback is enabled.
     */
    private Error mError;
    private String[] mSearchResults;
    private Boolean mVerticalOnly;
    /**
     * Vertical filter string. Its first character is dropped with substring(1) before it is sent
     * to DataForSEO and Serpsbot, and it is empty when vertical-only is off.
     */
    private String searchVertical;

    public interface Callback {
        void onComplete(Object results, Error error);
    }

    /**
     * onlyVertical must not be null, because the if statement unboxes it.
     */
    public DataForSEOAPISearcher(String searchStr, Callback callback, Boolean onlyVertical) {
        mSearchStr = searchStr;
        mCallback = callback;
        mVerticalOnly = onlyVertical;
        if (onlyVertical) {
            searchVertical =",iar:t";
        } else {
            searchVertical = "";
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            ArrayList<String> dataForSeoArr = new ArrayList<>();
            // JSONObject.quote escapes and wraps the search text, so quotes in it cannot break the
            // hand-built JSON array; the search_param entry is added only for vertical-only
            // searches.
            RequestBody body = RequestBody.create(JSON, "    [{\"language_code\": \"en\", \"location_code\": 2840, \"keyword\": " + JSONObject.quote(mSearchStr) + (mVerticalOnly ? ", \"search_param\": \"&tbs=" + searchVertical.substring(1) + "\"" : "") + "}]\n");
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // These five-minute timeouts apply only to this client; the Serpsbot and Bing calls
            // use a default OkHttpClient.
            builder.connectTimeout(5, TimeUnit.MINUTES)
                    .writeTimeout(5, TimeUnit.MINUTES)
                    .readTimeout(5, TimeUnit.MINUTES);

            String credentials;
            // The key is split on "/" into login and password, so "login/secret" yields
            // basic("login", "secret"); any parts after the second are ignored.
            if (DataConfig.DATA4SEO_API_KEY.split("/").length > 1) {
                credentials = Credentials.basic(DataConfig.DATA4SEO_API_KEY.split("/")[0], DataConfig.DATA4SEO_API_KEY.split("/")[1]);
            } else {
                credentials = Credentials.basic("user@mail.example", "YOUR_DATAFORSEO_PASSWORD");
            }
            Request request = new Request.Builder()
                    .url(DataConfig.dataForSEOUrl)
                    .post(body)
                    .addHeader("Authorization", credentials)
                    .build();

            Response response = builder.build().newCall(request).execute();
            String result = response.body().string();
            JSONObject jsonObject = new JSONObject(result);
            // Walks tasks[0].result[0].items. A missing array or index throws JSONException, which
            // the catch turns into mError before the fallbacks run.
            JSONArray jsonArray = jsonObject.getJSONArray("tasks");
            JSONObject first = jsonArray.getJSONObject(0);
            JSONArray resultArrJson = first.getJSONArray("result");
            JSONObject firstResult = resultArrJson.getJSONObject(0);
            JSONArray itemsArrJson = firstResult.getJSONArray("items");
            for (int i = 0; i < itemsArrJson.length(); i++) {
                JSONObject tempJsonObj = itemsArrJson.getJSONObject(i);
                // Items whose source_url is absent or JSON null are skipped rather than failing
                // the whole response.
                if(tempJsonObj.isNull("source_url") == false) {
                    dataForSeoArr.add(tempJsonObj.getString("source_url"));
                }
            }
            // LinkedHashSet drops repeats but keeps first-seen order, so [a, b, a] becomes [a, b].
            LinkedHashSet<String> hs = new LinkedHashSet<>(dataForSeoArr);
            mSearchResults = hs.toArray(new String[0]);
        } catch (Exception e) {
            e.printStackTrace();
            // A fallback that answers clears mError again.
            mError = new Error(e.getMessage(), e);
            mSearchResults = null;
        } finally {
            // Fall back to Serpsbot, then Bing, when the previous source returned nothing.
            if ((mSearchResults == null || mSearchResults.length == 0) && DataConfig.useSerpsbot) {

                try {
                    JSONObject serpsbotjsonRequest = new JSONObject();
                    // A failed put is only logged, so the request is still sent with whatever
                    // fields were added.
                    try {
                        serpsbotjsonRequest.put("query", mSearchStr);
                        if (mVerticalOnly) serpsbotjsonRequest.put("tbs", searchVertical.substring(1));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    ArrayList<String> serpsbotArr = new ArrayList<>();
                    RequestBody body = RequestBody.create(JSON, serpsbotjsonRequest.toString());
                    Request request = new Request.Builder()
                            .url(DataConfig.serpsbotUrl)
                            .post(body)
                            .addHeader("X-API-KEY", DataConfig.SERPSBOT_API_KEY)
                            .build();

                    Response response = new OkHttpClient().newCall(request).execute();
                    String result = response.body().string();
                    JSONObject jsonObject = new JSONObject(result);

                    // Serpsbot answers with data.results as a plain array of URL strings.
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray resultsArrJson = data.getJSONArray("results");
                    for (int i = 0; i < resultsArrJson.length(); i++) {
                        serpsbotArr.add(resultsArrJson.getString(i));
                    }
                    LinkedHashSet<String> hs = new LinkedHashSet<>(serpsbotArr);
                    mSearchResults = hs.toArray(new String[0]);
                    mError = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    mError = new Error(e.getMessage(), e);
                    mSearchResults = null;
                }
            }
            if ((mSearchResults == null || mSearchResults.length == 0) && DataConfig.useBing) {
                try {
                    String url = host + path + "?q=" + URLEncoder.encode(mSearchStr, "UTF-8");
                    // Vertical-only searches rebuild the same URL with aspect=tall appended.
                    if (mVerticalOnly) url = host + path + "?q=" + URLEncoder.encode(mSearchStr, "UTF-8") + "&aspect=tall";

                    ArrayList<String> bingSearchArr = new ArrayList<>();
                    Request bingSearchRequest = new Request.Builder()
                            .url(url)
                            .addHeader("Ocp-Apim-Subscription-Key", DataConfig.BING_API_KEY)
                            .build();

                    Response bingSearchResponse = new OkHttpClient().newCall(bingSearchRequest).execute();
                    String bingSearchResult = bingSearchResponse.body().string();
                    JSONObject jsonObject = new JSONObject(bingSearchResult);
                    JSONArray valueArrJson = jsonObject.getJSONArray("value");
                    for (int i = 0; i < valueArrJson.length(); i++) {
                        JSONObject tempJsonObj = valueArrJson.getJSONObject(i);
                        // getString throws when an entry lacks contentUrl, which discards every
                        // Bing result for this call.
                        bingSearchArr.add(tempJsonObj.getString("contentUrl"));
                    }
                    LinkedHashSet<String> hs = new LinkedHashSet<>(bingSearchArr);
                    mSearchResults = hs.toArray(new String[0]);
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

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Results are passed as Object: a String array, or null when the last attempt threw.
        if (mCallback != null) {
            mCallback.onComplete(mSearchResults, mError);
        }
    }
}
