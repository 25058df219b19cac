/*
 * Fetches image URLs for a search string on an AsyncTask background thread and hands them to a
 * Callback when done. doInBackground first loads the HTML results page at
 * DataConfig.imageSearchPageUrl. For each thumbnail it reads an id from the thumbnail's attributes
 * and looks up the full URL inside the page's script tags. If that throws or yields no URLs, the
 * finally block tries up to three JSON services in a fixed order, each gated by its DataConfig
 * flag. mSearchResults and mError are the state shared between the background step and
 * onPostExecute, which passes them to the callback.
 */
package oblevan.greetingscards;

import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Credentials;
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

public class ImageSearcher extends AsyncTask<Void,Void, Void>{
    /**
     * May be null, in which case the results are computed but never delivered.
     */
    private Callback mCallback;

    private  String mSearchStr;
    /**
     * Deduplicated URLs in first-seen order. It is null after the last source that ran has thrown,
     * and an empty array when nothing was found without an exception.
     */
    private String[] mSearchResults;
    /**
     * The constructor unboxes this flag, so passing null throws a NullPointerException there.
     */
    private Boolean mVerticalOnly;
    /**
     * Either ",iar:t" or "". It is appended as is to the scraped page's query, and the JSON
     * fallbacks use it with the leading comma removed by substring(1), giving "iar:t".
     */
    private  String searchVertical;
    /**
     * Built from the message and cause of the latest exception; each fallback that succeeds resets
     * it to null.
     */
    private Error mError;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Joined with path and the encoded query only in the last fallback.
     */
    static String host = "https://api.bing.microsoft.com";
    static String path = "/v7.0/images/search";

    /**
     * Only stores the inputs; no network work happens until the task is executed.
     */
    public ImageSearcher(String msearchStr, Callback callback, Boolean verticalOnly){
            mSearchStr = msearchStr;
            mCallback = callback;
            mVerticalOnly = verticalOnly;
            if(verticalOnly){
                searchVertical = ",iar:t";
            }
            else{
                searchVertical = "";
            }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try{
            // searchTerms holds a single empty string, so both loops below run exactly once and
            // append nothing extra to the query.
            String[][] searchTerms = new String[][] {{""}};
            ArrayList<String> allImages = new ArrayList<>();
            for (int type = 0; type < 1; type++) {
                ArrayList<String> count = new ArrayList();
                for (int i = 0; i < searchTerms[type].length; i++) {
                    // Form encoding turns spaces into "+", so "happy birthday" becomes
                    // "happy+birthday".
                    String keywords = URLEncoder.encode(mSearchStr, "UTF-8");

                    // get() throws on network or HTTP failure; the catch below records it and the
                    // finally block still tries the fallbacks.
                    Document document = Jsoup.connect(DataConfig.imageSearchPageUrl + "?q="+keywords+"&source=lnms&tbm=isch&safe=on"+searchVertical+searchTerms[type][i]).header("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/99.0.4844.88 Safari/537.36").get();

                    // The script tags are collected once and searched for every thumbnail; imgurls
                    // keeps one slot per thumbnail index and stays null where no URL is found.
                    Elements elements = document.getElementsByTag("script");
                    Elements values = document.select("img.rg_i");

                    int len = values.size();
                    Pattern base64Pattern = Pattern.compile("(?<=(images\\?q=tbn%)).*");
                    Pattern urlPattern = Pattern.compile("(?!.*[.](?:png|gif|jpeg|jpg)$).*", Pattern.CASE_INSENSITIVE);
                    String[] imgurls = new String[len];
                    // Index of the script tag where an id was first matched, or -1 until then.
                    int offset = -1;
                    for (int k = 0; k < len; k++) {
                        Elements element = values.eq(k);

                        String srcurl = element.attr("data-iurl");
                        if (srcurl == null || srcurl.isEmpty()) {
                            // data-iurl is preferred, and data-src is read only when it is missing
                            // or empty.
                            srcurl = values.eq(k).attr("data-src");
                        }

                        String parsedId;
                        int type1;
                        if (srcurl != null && !srcurl.isEmpty()) {
                            // The id is whatever follows "images?q=tbn:", with "&usqp=CAU"
                            // removed, so ".../images?q=tbn:ABC&usqp=CAU" gives "ABC"; a source
                            // without that marker gives an empty id.
                            String[] p = srcurl.split("images\\?q=tbn:");

                            if (p.length > 1) {
                                parsedId = p[1].replace("&usqp=CAU", "");
                            } else {
                                parsedId = "";
                            }
                            type1 = 1;
                        } else {
                            // With no source attribute, the id comes from data-id on the third
                            // ancestor (parents() lists the nearest first, and eq(2) picks the
                            // third).
                            parsedId = values.eq(k).parents().eq(2).attr("data-id");
                            type1 = 3;
                        }
                        if (parsedId == null || parsedId.isEmpty()) {
                            // No id to look up in the scripts, keep the source attribute as is
                            imgurls[k] = srcurl;
                            continue;
                        }
                        // From the id, the pattern skips lazily to the first "http", then captures
                        // greedily up to the last `",` on that line, because . does not cross line
                        // breaks.
                        Pattern p = Pattern.compile(parsedId + "[\\s\\S]*?http(.*)\",");
                        if (type1 == 2) {
                            p = Pattern.compile("_setImgSrc\\('" + parsedId + "\\S*?;base64,(.*)'\\);");
                        }
                        // Until a match sets offset, every script is scanned from index 0. After
                        // that, later thumbnails are searched only in that one script, so ids held
                        // in other scripts are not found.
                        if (offset < 0 || type1 == 2) {
                            for (int l = Math.max(type1 == 2 ? offset : 0, 0); l < elements.size(); l++) {
                                Elements elem = elements.eq(l);
                                Matcher m = p.matcher(elem.html());
                                if (m.find()) {
                                    if (type1 == 3) {
                                        // Java escapes in the script text are decoded first. The
                                        // second entry of the `],["` list is then taken; without
                                        // that separator the image is skipped.
                                        String url = StringEscapeUtils.unescapeJava("http" + m.group(1));
                                        Matcher urlMatcher = urlPattern.matcher(url);
                                        if (urlMatcher.find() && url.split("],\\[\"").length > 1) {
                                            imgurls[k] = url.split("],\\[\"")[1];
                                        }
                                    } else {
                                        String url = "http" + m.group(1);
                                        Matcher urlMatcher = urlPattern.matcher(url);
                                        if (urlMatcher.find()) {
                                            imgurls[k] = url;
                                        }
                                    }
                                    // Records the script that matched, and break stops at this
                                    // first match.
                                    offset = l;
                                    break;
                                }
                            }
                        } else {
                            // Same extraction as above, limited to the script found earlier.
                            Matcher m = p.matcher(elements.eq(offset).html());
                            if (m.find()) {
                                if (type1 == 3) {
                                    String url = StringEscapeUtils.unescapeJava("http" + m.group(1));
                                    Matcher urlMatcher = urlPattern.matcher(url);
                                    if (urlMatcher.find() && url.split("],\\[\"").length > 1) {
                                        imgurls[k] = url.split("],\\[\"")[1];
                                    }
                                } else {
                                    String url = "http" + m.group(1);
                                    Matcher urlMatcher = urlPattern.matcher(url);
                                    if (urlMatcher.find()) {
                                        imgurls[k] = url;
                                    }
                                }
                            }
                        }
                    }
                    // Each URL is cut at its first double quote, dropping trailing script text;
                    // null and empty slots are skipped.
                    for (int k = 0; k < len; k++) {
                        if (imgurls[k] != null && !imgurls[k].isEmpty()) {
                            count.add(imgurls[k].split("\"")[0]);
                        }
                    }
                }
                allImages.addAll(count);
            }
            String[] empty = {};
            // LinkedHashSet drops duplicates while keeping first-occurrence order, and toArray
            // allocates a String[] of the right size.
            LinkedHashSet<String> uniqueSet = new LinkedHashSet<>(allImages);
            mSearchResults = uniqueSet.toArray(empty);
        }catch (Exception ex){
            ex.printStackTrace();
            mError = new Error(ex.getMessage(), ex);
            // Clearing the results here makes the first fallback below run.
            mSearchResults = null;
        } finally {
            //All images loaded
            // Fall back to DataForSEO, then Serpsbot, then Bing while no results were found
            if ((mSearchResults == null || mSearchResults.length == 0) && DataConfig.useDataForSEO) {
                try {
                    ArrayList<String> urls = new ArrayList<>();
                    // For "birthday" with vertical on, the body is `[{"language_code": "en",
                    // "location_code": 2840, "keyword": "birthday", "search_param":
                    // "&tbs=iar:t"}]`. JSONObject.quote escapes quotes and backslashes in the
                    // keyword.
                    RequestBody body = RequestBody.create(JSON, "    [{\"language_code\": \"en\", \"location_code\": 2840, \"keyword\": " + JSONObject.quote(mSearchStr) + (mVerticalOnly ? ", \"search_param\": \"&tbs=" + searchVertical.substring(1) + "\"" : "") + "}]\n");
                    OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                    // Connect, write and read each get a five-minute limit, so this call can block
                    // the background thread for a long time.
                    httpClient.connectTimeout(5, TimeUnit.MINUTES)
                            .writeTimeout(5, TimeUnit.MINUTES)
                            .readTimeout(5, TimeUnit.MINUTES);
                    OkHttpClient client = httpClient.build();
                    Request request = new Request.Builder()
                            .url(DataConfig.dataForSEOUrl) // The URL to send the request to
                            .post(body)
                            .addHeader("Authorization", Credentials.basic("dataforseo-user@mail.example", "YOUR_DATAFORSEO_PASSWORD")) // The basic authorization header
                            .build();
                    // execute() blocks; a reply that is not JSON of the expected shape throws
                    // below and is caught.
                    Response response = client.newCall(request).execute();
                    String jObject = response.body().string();
                    JSONObject jsonObject = new JSONObject(jObject);
                    // Only the first task's first result is read.
                    JSONArray jsonArray = jsonObject.getJSONArray("tasks").getJSONObject(0).getJSONArray("result").getJSONObject(0).getJSONArray("items");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Items with a null source_url are skipped instead of being added as text.
                        if (!jsonArray.getJSONObject(i).isNull("source_url"))
                            urls.add(jsonArray.getJSONObject(i).getString("source_url"));
                    }
                    LinkedHashSet<String> uniqueSet = new LinkedHashSet<>(urls);
                    mSearchResults = uniqueSet.toArray(new String[0]);
                    // A successful reply clears the earlier error. An empty items array still
                    // leaves an empty result, so the next fallback runs.
                    mError = null;
                }catch (Exception ex_){
                    ex_.printStackTrace();
                    mError = new Error(ex_.getMessage(), ex_);
                    mSearchResults = null;
                }
            }
            if ((mSearchResults == null || mSearchResults.length == 0) && DataConfig.useSerpsbot) {
                try {
                    JSONObject jsonBody = new JSONObject();
                    // A JSONException while building the body is only printed, and the request is
                    // still sent with whatever fields were set.
                    try {
                        jsonBody.put("query", mSearchStr);
                        if (mVerticalOnly) jsonBody.put("tbs", searchVertical.substring(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ArrayList<String> url = new ArrayList<>();
                    RequestBody bodyImg = RequestBody.create(JSON, jsonBody.toString());
                    OkHttpClient clientImg = new OkHttpClient();
                    Request requestImg = new Request.Builder()
                            .url(DataConfig.serpsbotUrl)
                            .post(bodyImg)
                            .addHeader("X-API-KEY", DataConfig.SERPSBOT_API_KEY)
                            .build();

                    Response response = clientImg.newCall(requestImg).execute();
                    String serpsbotJObject = response.body().string();
                    JSONObject serpsbotJsonObject = new JSONObject(serpsbotJObject);
                    // Each entry of data.results is read as a string URL.
                    JSONArray serpsbotJsonArray = serpsbotJsonObject.getJSONObject("data").getJSONArray("results");
                    for (int i = 0; i < serpsbotJsonArray.length(); i++) {
                        url.add(serpsbotJsonArray.getString(i));
                    }
                    LinkedHashSet<String> uniqueSet_ = new LinkedHashSet<>(url);
                    mSearchResults = uniqueSet_.toArray(new String[0]);
                    mError = null;
                } catch (Exception exSerps) {
                    exSerps.printStackTrace();
                    mError = new Error(exSerps.getMessage(), exSerps);
                    mSearchResults = null;
                }
            }
            if ((mSearchResults == null || mSearchResults.length == 0) && DataConfig.useBing) {
                try {
                    String uri = host + path + "?q=" + URLEncoder.encode(mSearchStr, "UTF-8");
                    // The URI is rebuilt with "&aspect=tall" added when only vertical images are
                    // wanted.
                    if (mVerticalOnly)
                        uri = host + path + "?q=" + URLEncoder.encode(mSearchStr, "UTF-8") + "&aspect=tall";

                    ArrayList<String> bingUrl = new ArrayList<>();

                    OkHttpClient clientBing = new OkHttpClient();

                    Request requestBing = new Request.Builder()
                            .url(uri)
                            .addHeader("Ocp-Apim-Subscription-Key", DataConfig.BING_API_KEY)
                            .build();

                    Response response = clientBing.newCall(requestBing).execute();
                    String bingImgJObject = response.body().string();
                    JSONObject bingImgjsonObject = new JSONObject(bingImgJObject);
                    // Each entry of value must carry contentUrl; one missing key throws and
                    // discards every URL collected here.
                    JSONArray bingImgjsonArray = bingImgjsonObject.getJSONArray("value");
                    for (int i = 0; i < bingImgjsonArray.length(); i++) {
                        bingUrl.add(bingImgjsonArray.getJSONObject(i).getString("contentUrl"));
                    }
                    LinkedHashSet<String> uniqueSetBing = new LinkedHashSet<>(bingUrl);
                    mSearchResults = uniqueSetBing.toArray(new String[0]);
                    mError = null;
                } catch (Exception exBing) {
                    exBing.printStackTrace();
                    mError = new Error(exBing.getMessage(), exBing);
                    mSearchResults = null;
                }
            }
        }
        // The outcome travels through the fields, not through this return value.
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if(mCallback != null){
            this.mCallback.onComplete(mSearchResults, mError);
        }
    }

    /**
     * result is the String[] of URLs or null. err is null when the last source that ran succeeded,
     * or when the scrape simply found nothing.
     */
    public interface Callback{
        void onComplete(Object result, Error err);
    }

}
