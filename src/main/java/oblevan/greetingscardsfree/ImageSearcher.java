/*
 * Finds image URLs for a search phrase on a background thread and hands them to a callback on the
 * UI thread. doInBackground first fetches the HTML results page at DataConfig.imageSearchPageUrl
 * and pulls full-size URLs out of its inline scripts. If that throws or yields nothing, it posts
 * the query to DataConfig.serpsbotUrl when DataConfig.useSerpsbot is set, and then calls the Bing
 * image search API when DataConfig.useBing is set. The result array and error fields carry state
 * from doInBackground to onPostExecute.
 */
package oblevan.greetingscardsfree;

import oblevan.greetingscards.*;

import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * The task takes no input and returns nothing; the outcome is read from mSearchResults and mError
 * in onPostExecute.
 */
public class ImageSearcher extends AsyncTask<Void, Void, Void> {

    private Boolean mVerticalOnly;
    private String mSearchStr;
    private Callback mCallback;
    /**
     * Set when scraping or the POST fallback throws; cleared when either fallback succeeds, but a
     * failing Bing call leaves it unchanged.
     */
    private Error mError;
    private String searchVertical;
    /**
     * Links are deduplicated and kept in the order they were found; null after a failed step that
     * no later step replaced.
     */
    private String[] mSearchResults;

    static String host = "https://api.bing.microsoft.com";
    static String path = "/v7.0/images/search";

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public interface Callback {
        /**
         * result is the String[] from mSearchResults passed as Object, so receivers must cast it
         * and allow for null.
         */
        void onComplete(Object result, Error error);
    }

    /**
     * verticalOnly must not be null, because the if below unboxes it. When true, ",iar:t" is
     * appended to the scraped URL directly after "safe=on", Serpsbot gets "iar:t" as tbs, and Bing
     * gets "&aspect=tall".
     */
    public ImageSearcher(String searchStr, Callback callback, Boolean verticalOnly) {
        mSearchStr = searchStr;
        mCallback = callback;
        mVerticalOnly = verticalOnly;

        if(mVerticalOnly)
            searchVertical = ",iar:t";
        else
            searchVertical = "";

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            // A single empty suffix, so the loops below make exactly one page request.
            String[][] keywords = {
                    new String[] {""}
            };

            List<String> multiImagesList = new ArrayList<>();
            for(int i = 0; i < keywords.length; i++) {
                List<String> singleImagesList = new ArrayList<>();
                for(int j = 0; j < keywords[i].length; j++) {


                    // URLEncoder turns spaces into "+", so "red rose" with verticalOnly gives
                    // "...?q=red+rose&source=lnms&tbm=isch&safe=on,iar:t".
                    String url = DataConfig.imageSearchPageUrl + "?q=" + URLEncoder.encode(mSearchStr, "UTF-8") + "&source=lnms&tbm=isch&safe=on" + searchVertical + keywords[i][j];

                    Document doc = null;
                    Elements script = null;
                    Elements elementImages = null;
                    int elementSize = 0;
                    Pattern patternImgId = null;
                    Pattern patternImgName = null;
                    Matcher matcher = null;
                    Matcher matcher2 = null;
                    String[] imgArr = null;
                    String imgName = null;
                    // Index of the script that matched the first image; later images search only
                    // that script instead of scanning all of them.
                    int scriptFoundAt = -1;

                    // A failed or refused connection throws here, which skips to the catch and
                    // then to the fallbacks in finally.
                    doc = Jsoup.connect(url).header("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/99.0.4844.88 Safari/537.36").get();
                    script = doc.getElementsByTag("script");
                    elementImages = doc.select("img.rg_i");
                    elementSize = elementImages.size();
                    patternImgId = Pattern.compile("(?<=(images\\?q=tbn%)).*");
                    patternImgName = Pattern.compile("(?!.*[.](?:png|gif|jpeg|jpg)$).*", Pattern.CASE_INSENSITIVE);
                    imgArr = new String[elementSize];

                    for(int k = 0; k < elementSize; k++) {

                        Elements imgEl = elementImages.eq(k);

                        // Thumbnail URL from data-iurl, or else data-src; both empty means the
                        // image has no direct source.
                        String imgSrc = imgEl.attr("data-iurl");
                        if(imgSrc == null || imgSrc.isEmpty())
                            imgSrc = elementImages.eq(k).attr("data-src");

                        String imgId;
                        int imgStatus;

                        if(imgSrc != null && !imgSrc.isEmpty()) {
                            String[] imgParts = imgSrc.split("images\\?q=tbn:");
                            if(imgParts.length > 1)
                                imgId = imgParts[1].replace("&usqp=CAU", "");
                            else
                                imgId = "";
                            imgStatus = 1;
                        } else {
                            // No direct source: look the image up by the id of its container
                            imgId = elementImages.eq(k).parents().eq(2).attr("data-id");
                            imgStatus = 3;
                        }

                        if(imgId != null && !imgId.isEmpty()) {
                            patternImgId = Pattern.compile(imgId + "[\\s\\S]*?http(.*)\",");
                            if(imgStatus == 2) {
                                patternImgId = Pattern.compile("_setImgSrc\\('" + imgId + "\\S*?;base64,(.*)'\\);");
                            }
                            if(scriptFoundAt < 0 || imgStatus == 2) {
                                int searchFrom;
                                if(imgStatus == 2)
                                    searchFrom = scriptFoundAt;
                                else
                                    searchFrom = 0;
                                // Until one image matches, scriptFoundAt stays -1, so each image
                                // rescans every script from the start.
                                for(int t = Math.max(searchFrom, 0); t < script.size(); t++) {
                                    if(imgStatus == 2)
                                        matcher = patternImgId.matcher(script.eq(t).html());
                                    else
                                        matcher = patternImgId.matcher(script.eq(t).html());
                                    if (matcher.find()) {
                                        if(imgStatus == 3) {
                                            // Container-id matches hold Java-style escapes, and
                                            // the URL sits after the `],["` separator, so the text
                                            // is unescaped and the second piece taken.
                                            imgName = StringEscapeUtils.unescapeJava("http" + matcher.group(1));
                                            matcher2 = patternImgName.matcher(imgName);
                                            if(matcher2.find() && imgName.split("],\\[\"").length > 1)
                                                imgArr[k] = imgName.split("],\\[\"")[1];
                                        } else {
                                            imgName = "http" + matcher.group(1);
                                            matcher2 = patternImgName.matcher(imgName);
                                            if(matcher2.find())
                                                imgArr[k] = imgName;
                                        }
                                        // Records the matching script so the else branch below
                                        // reuses it for every later image.
                                        scriptFoundAt = t;
                                        break;
                                    }
                                }
                            } else {
                                // A miss here leaves imgArr[k] null, so that image is dropped
                                // rather than falling back to its thumbnail.
                                matcher = patternImgId.matcher(script.eq(scriptFoundAt).html());
                                if (matcher.find()) {
                                    if(imgStatus == 3) {
                                        imgName = StringEscapeUtils.unescapeJava("http" + matcher.group(1));
                                        matcher2 = patternImgName.matcher(imgName);
                                        if(matcher2.find() && imgName.split("],\\[\"").length > 1)
                                            imgArr[k] = imgName.split("],\\[\"")[1];
                                    } else {
                                        imgName = "http" + matcher.group(1);
                                        matcher2 = patternImgName.matcher(imgName);
                                        if(matcher2.find())
                                            imgArr[k] = imgName;
                                    }
                                }
                            }
                        } else {
                            imgArr[k] = imgSrc;
                        }
                    }
                    for(int t = 0; t < elementSize; t++) {
                        if(imgArr[t] != null && !imgArr[t].isEmpty()) {
                            // Keeps only the text before the first double quote, trimming what the
                            // greedy script match carried along.
                            singleImagesList.add(imgArr[t].split("\"")[0]);
                        }
                    }
                }
                multiImagesList.addAll(singleImagesList);
            }
            // The LinkedHashSet removes duplicate URLs while keeping first-seen order; an empty
            // page yields an empty array with no error, which still triggers the fallback.
            mSearchResults = new LinkedHashSet<String>(multiImagesList).toArray(new String[0]);
        } catch(Exception e) {
            e.printStackTrace();
            mError = new Error(e.getMessage(), e);
            mSearchResults = null;
        } finally {
            // Fall back to the image search APIs when scraping found nothing
            if(mSearchResults == null || mSearchResults.length == 0) {
                if (DataConfig.useSerpsbot) {
                    try {
                        JSONObject payload = new JSONObject();
                        try {
                            payload.put("query", mSearchStr);
                            // substring(1) drops the leading comma, sending "iar:t"; the field is
                            // absent when verticalOnly is false.
                            if (mVerticalOnly) payload.put("tbs", searchVertical.substring(1));
                        } catch (JSONException ie) {
                            // A payload error is only printed; the request is still sent with
                            // whatever fields were set.
                            ie.printStackTrace();
                        }
                        List<String> imageLinks = new ArrayList<>();
                        OkHttpClient client = new OkHttpClient();
                        RequestBody body = RequestBody.create(JSON, payload.toString());
                        Request request = new Request.Builder()
                                .url(DataConfig.serpsbotUrl)
                                .post(body)
                                .addHeader("X-API-KEY", DataConfig.SERPSBOT_API_KEY)
                                .build();

                        Response response = client.newCall(request).execute();
                        String jsonData = response.body().string();
                        JSONObject jsonObject = new JSONObject(jsonData);
                        // The response must be an object whose "data" holds a "results" array of
                        // strings; any other shape throws and is caught below.
                        JSONObject data = jsonObject.getJSONObject("data");
                        //Get Data from Response
                        JSONArray results = data.getJSONArray("results");
                        for (int i = 0; i < results.length(); i++) {
                            imageLinks.add(results.getString(i));
                        }
                        mSearchResults = new LinkedHashSet<String>(imageLinks).toArray(new String[0]);
                        mError = null;
                    } catch (Exception exSerps) {
                        exSerps.printStackTrace();
                        mError = new Error(exSerps.getMessage(), exSerps);
                        mSearchResults = null;
                    }
                }
                // Bing is tried only if the POST step was disabled, failed or returned an empty
                // list.
                if (mSearchResults == null || mSearchResults.length == 0) {
                    if (DataConfig.useBing) {
                        try {
                            String url = host + path + "?q=" + URLEncoder.encode(mSearchStr, "UTF-8");
                            if (mVerticalOnly) {
                                url = host + path + "?q=" + URLEncoder.encode(mSearchStr, "UTF-8");
                                // Asks Bing for portrait images, matching the vertical filter used
                                // by the other two sources.
                                url = url + "&aspect=tall";
                            }
                            List<String> bingUrls = new ArrayList<>();
                            Request request = new Request.Builder()
                                    .url(url)
                                    .addHeader("Ocp-Apim-Subscription-Key", DataConfig.BING_API_KEY)
                                    .build();
                            OkHttpClient client = new OkHttpClient();
                            Response response = client.newCall(request).execute();
                            String jsonData = response.body().string();
                            JSONObject jsonObject = new JSONObject(jsonData);
                            // Each entry of "value" must have a "contentUrl" string; a missing key
                            // throws and abandons the whole Bing result.
                            JSONArray values = jsonObject.getJSONArray("value");
                            for (int v = 0; v < values.length(); v++) {
                                JSONObject item = values.getJSONObject(v);
                                bingUrls.add(item.getString("contentUrl"));
                            }
                            mSearchResults = new LinkedHashSet<String>(bingUrls).toArray(new String[0]);
                            mError = null;
                        } catch (Exception exBing) {
                            // A Bing failure is only printed, so the callback receives the results
                            // and error left by the earlier steps.
                            exBing.printStackTrace();
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the UI thread. Results may be null or empty here.
        if(mCallback != null) {
            mCallback.onComplete(mSearchResults, mError);
        }
    }
}
