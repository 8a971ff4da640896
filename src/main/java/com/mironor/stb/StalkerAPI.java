/*
 * Client for the portal's v2 REST API: each public method builds a URL from baseurl and
 * GlobalVars.user_id, fetches it synchronously with OkHttp and turns the JSON answer into objects
 * or lists. Most answers are read with Gson into the nested answer classes through
 * getAnswerObject, which falls back to an empty answer; EPG and genre lists are read with org.json
 * into string maps instead. LogOn has to succeed first, since it stores the bearer token and user
 * id in GlobalVars that APIreq and the URLs read. Every request blocks the calling thread, so
 * calls belong on a background thread, as RadioActivity does.
 */
package com.mironor.stb;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StalkerAPI {

    /**
     * Built once when the object is created, from GlobalVars.portal at that moment; a later change
     * to portal needs a new StalkerAPI.
     */
    String baseurl = GlobalVars.portal + "/stalker_portal";
    String logouturl;
    /**
     * Relies on baseurl being declared, and so initialized, above it.
     */
    String accountstatus = baseurl + "/api/api_v2.php?_resource=/users/current";

    public OkHttpClient client;

    /**
     * A fresh Gson with default settings, which matches JSON keys to field names exactly; that is
     * why the answer classes use names like access_token and in_archive.
     */
    Gson myGson() {
        GsonBuilder builder = new GsonBuilder();
        return builder.create();
    }

    /**
     * Common status and error fields; a new instance, as passed to getAnswerObject for a fallback,
     * starts with both empty rather than null.
     */
    class RTAnswer {
        public String status, error;

        RTAnswer() {
            status = "";
            error = "";
        }
    }

    /**
     * Token answer read by LogOn; a non-null error marks a rejected login.
     */
    class StalkerAuth {
        public String access_token, refresh_token, error, error_description;
        public long expires_in;
        public int user_id;
    }

    class TVChannelLink extends RTAnswer {
        public String results;
    }

    class RTVChannelsAnswer extends RTAnswer {
        public ArrayList<RTVChannel> results;
    }

    class RTVChannel {
        public String logo, genre_id, name;
        public int id, archive, number, censored;
    }

    class RTVEPGAnswer extends RTAnswer {
        public ArrayList<RTVEPGItem> results;
    }

    class RTVEPGItem {
        public int id, start, end, in_archive;
        public String name;
    }

    class RTAccountInfoAnswer extends RTAnswer {
        public RTAccountInfo results;
    }

    class RTAccountInfo {
        public String phone, fname, tariff_plan, account;
    }

    class RTAccountSettingsAnswer extends RTAnswer {
        public RTAccountSettings results;
    }

    class RTAccountSettings {
        public String parent_password;
    }

    class RVideoCategoriesAnswer extends RTAnswer {
        public ArrayList<RVideoCategory> results;
    }

    class RVideoCategory {
        public String id, title;
    }

    class RVideoMoviesAnswer extends RTAnswer {
        public ArrayList<RVideoMovie> results;
    }

    class RVideoMovie {
        public String id, name, cover, url;
        public String year, actors, description, director, episode;
        public ArrayList<String> series;
    }

    class RRadio extends  RTAnswer {
        public ArrayList<RRadioChannel> results;
    }

    /**
     * RadioListAdapter shows number and name, and RadioActivity plays url.
     */
    class RRadioChannel {
        public String name, url;
        public int number;
    }

    /**
     * Connect and read timeouts of 10 seconds each.
     */
    StalkerAPI() {
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    // Encodes a value for use in an application/x-www-form-urlencoded body
    private static String formEncode(String value) {
        // String.valueOf turns a null into the text "null". URLEncoder follows form rules, so "a
        // b&c" becomes "a+b%26c" and cannot split the body into extra fields.
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback is not
            // expected to run.
            return text;
        }
    }

    public String LogOn(String login, String password) {
        String returnStatus = "ERROR";

        String answer = APIreqPOST(baseurl + "/auth/token", "grant_type=password&username=" + formEncode(login) + "&password=" + formEncode(password));
        try {
            // A failed POST gives null, Gson turns that into a null auth, and reading auth.error
            // then throws; the catch leaves returnStatus as "ERROR".
            StalkerAuth auth = myGson().fromJson(answer, StalkerAuth.class);
            if (auth.error == null) {
                // Authentication Successfully
                GlobalVars.access_token = auth.access_token;
                GlobalVars.refresh_token = auth.refresh_token;
                GlobalVars.user_id = auth.user_id;
                GlobalVars.expires_in = auth.expires_in;
                // Called only after the token and user id are stored, since its request uses both.
                GlobalVars.parent_pass = ParentPassword();
                returnStatus = "OK";
            } else {
                returnStatus = auth.error_description;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnStatus;
    }

    RTAnswer getAnswerObject(String jsonanswer, RTAnswer answer_type) {
        RTAnswer result = null;
        try {
            // Parses into the runtime class of the passed sample, so one method serves every
            // answer type; callers cast the result back to that type.
            result = myGson().fromJson(jsonanswer, answer_type.getClass());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An unreadable answer gives the empty answer_type, whose results are null as for "{}".
        return result == null ? answer_type : result;
    }

    public String ParentPassword() {
        String answer = APIreq(baseurl + "/api/api_v2.php?_resource=users/" + String.valueOf(GlobalVars.user_id) + "/settings");

        RTAccountSettingsAnswer answer_result = (RTAccountSettingsAnswer) getAnswerObject(answer, new RTAccountSettingsAnswer());
        RTAccountSettings settings = answer_result.results;

        // No settings in the answer, including a failed request's "{}", gives the fixed string
        // "0000".
        if (settings != null)
            return settings.parent_password;
        else
            return "0000";

    }

    public RTAccountInfo getAccountInfo() {

        // Without a token no request is made and null is returned.
        if (GlobalVars.access_token.length() == 0)
            return null;

        String answer = APIreq(accountstatus + "&authkey=" + GlobalVars.authkey);
        RTAccountInfoAnswer answer_result = (RTAccountInfoAnswer)getAnswerObject(answer, new RTAccountInfoAnswer());

        return answer_result.results;
    }

    public boolean Logout() {
        String answer = APIreq(logouturl + "&authkey=" + GlobalVars.authkey);

        return true;
    }

    public ArrayList GetTVList() {
        return GetTVList("All");
    }

    public ArrayList GetTVList(String category) {
        String answer;
        ArrayList ch_list = new ArrayList();

        // Any category other than "All" is put into the URL as a genre id; "All" matches the name
        // of the first entry GenresTVList adds.
        if (category.equals("All"))
            answer = APIreq(baseurl + "/api/api_v2.php?_resource=users/" + String.valueOf(GlobalVars.user_id) + "/tv-channels");
        else
            answer = APIreq(baseurl + "/api/api_v2.php?_resource=users/" + String.valueOf(GlobalVars.user_id) + "/tv-genres/" + category + "/tv-channels");


        RTVChannelsAnswer rtc = (RTVChannelsAnswer)getAnswerObject(answer, new RTVChannelsAnswer());
        // Null when the answer has no results, for example after a failed request.
        return rtc.results;
    }

    public ArrayList GetTVEPG(int chId) {
        // "today" asks for the upcoming programmes with next=4.
        return GetTVEPG(String.valueOf(chId), "today");
    }

    public ArrayList GetTVEPG(String chId, String date) {
        String answer;

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

        if (date.equals("today"))
            answer = APIreq(baseurl + "/api/api_v2.php?_resource=users/" + String.valueOf(GlobalVars.user_id) + "/tv-channels/" + chId + "/epg&next=4");
        else {
            // Any date other than "today" must be epoch seconds, or Long.valueOf throws
            // NumberFormatException to the caller; the window is one day, so 1700000000 gives
            // to=1700086400.
            long dayEnd = Long.valueOf(date) + (24*60*60);
            String todayto = String.valueOf(dayEnd);
            answer = APIreq(baseurl + "/api/api_v2.php?_resource=users/" + String.valueOf(GlobalVars.user_id) + "/tv-channels/" + chId + "/epg&from=" + date + "&to=" + todayto);
        }

        JSONObject jObject = null;
        JSONArray jArray = null;
        ArrayList arraylist = new ArrayList();

        try {
            jObject = new JSONObject(answer);
        } catch (JSONException e) {
            return arraylist;
        }

        try {
            jArray = jObject.getJSONArray("results");
        } catch (JSONException e) {
            return arraylist;
        }

        if (jArray.length() > 0) {
            // Walks the array from the end, so the list holds the answer's items in reverse order.
            for (int i= jArray.length()-1; i >=0; i--) {
                try {
                    Map<String,String> epg = new HashMap<>();
                    epg.put("id", jArray.getJSONObject(i).getString("id"));
                    epg.put("name", jArray.getJSONObject(i).getString("name"));
                    // An item missing id, name or in_archive throws JSONException and is skipped.
                    epg.put("in_archive", jArray.getJSONObject(i).getString("in_archive"));

                    String timefrom = "";
                    String timeto  = "";

                    try {
                        // start and end are epoch seconds, multiplied by 1000 for Date's
                        // milliseconds and shown as HH:mm in the device's locale and time zone;
                        // unreadable times give empty strings but keep the item.
                        timefrom = sdf.format(new Date(Long.parseLong(jArray.getJSONObject(i).getString("start"))*1000));
                        timeto = sdf.format(new Date(Long.parseLong(jArray.getJSONObject(i).getString("end"))*1000));
                    } catch (Exception e) {
                       e.printStackTrace();
                       timefrom = "";
                       timeto = "";
                    }
                    epg.put("time_from", timefrom);
                    epg.put("time_to", timeto);
                    arraylist.add(epg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return arraylist;
    }

    public String GetTVURL(int chID) {
        String answer = APIreq(baseurl + "/api/api_v2.php?_resource=users/" + String.valueOf(GlobalVars.user_id) + "/tv-channels/" + chID + "/link");

        TVChannelLink rtc = (TVChannelLink)getAnswerObject(answer, new TVChannelLink());
        // No link in the answer gives an empty string rather than null.
        String url = rtc.results == null? "" : rtc.results;

        return url;
    }

    public String GetTVProgramURL(String programId) {
        String answer;
        answer = APIreq(baseurl + "/api/api_v2.php?_resource=users/" + String.valueOf(GlobalVars.user_id) + "/epg/" + programId + "/link");

        String url = "";
        JSONObject jObject  = null;
        try {
            jObject = new JSONObject(answer);
            // A parse failure leaves url as the empty string.
            url = jObject.get("results").toString();
        } catch (JSONException e) {
        }

        // Rewrites an HLS link to its mpegts form, e.g. .../index.m3u8?x=1 becomes .../mpegts?x=1;
        // text without index.m3u8 is unchanged.
        url = url.replace("index.m3u8", "mpegts");
        return url;
    }

    public String GetVideoURL(String id, String series) {
        String url = "";

        String answer;
        answer = APIreq(baseurl + "/api/api_v2.php?_resource=video/" + id + "/episodes/" + series +"/link");
        try {
            TVChannelLink link = myGson().fromJson(answer, TVChannelLink.class);
            // Only a status of "OK" yields a link; any other answer or an exception gives an empty
            // string.
            if (link.status.equals("OK"))
                url = link.results;
        } catch (Exception e) {
            url = "";
            e.printStackTrace();
        }

        return url;
    }

    public String GetVideoURL(String id) {
        String url = "";

        String answer;
        answer = APIreq(baseurl + "/api/api_v2.php?_resource=video/" + id + "/link");
        try {
            TVChannelLink link = myGson().fromJson(answer, TVChannelLink.class);
            // Same rule as the episode version, for a single video without series.
            if (link.status.equals("OK"))
                url = link.results;
        } catch (Exception e) {
            url = "";
            e.printStackTrace();
        }

        return url;
    }


    public ArrayList GetVideoCategories() {
        String answer = APIreq(baseurl + "/api/api_v2.php?_resource=/video-categories");

        RVideoCategoriesAnswer rv = (RVideoCategoriesAnswer)getAnswerObject(answer, new RVideoCategoriesAnswer());
        // Null when the answer has no results.
        return rv.results;
    }

    public ArrayList GetVideoMoviesInCategory(String id) {
        String answer = APIreq(baseurl + "/api/api_v2.php?_resource=/video-categories/" + id + "/video");

        RVideoMoviesAnswer rv = (RVideoMoviesAnswer)getAnswerObject(answer, new RVideoMoviesAnswer());
        return rv.results;
    }

    public ArrayList getRadioList() {
        // user_id fills the second %s in the path.
        String answer = APIreq(String.format("%s/api/api_v2.php?_resource=/radio/%s/radio-channels", baseurl, String.valueOf(GlobalVars.user_id)));
        RRadio radio = new RRadio();
        ArrayList<RRadioChannel> radioChannelList = new ArrayList<>();
        radio = (RRadio) getAnswerObject(answer, radio);
        try {
            // A status other than "OK" keeps the empty list; a missing status throws
            // NullPointerException, which is logged, also giving the empty list. An "OK" answer
            // without results returns null, which RadioActivity's loader checks for.
            if (radio.status.equals("OK")) {
                radioChannelList = radio.results;
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        return radioChannelList;
    }


    public boolean isLogged() {
        // Looks only at the stored authkey's length, more than 10 characters, without asking the
        // server.
        return (GlobalVars.authkey.length() > 10);
    }

    private String APIreq(String url) {
        // Starts as "{}" so a failed request still parses, to an answer with no results.
        String returnval = "{}";

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        try {
            // noCache sends each call to the server; the bearer token is read from GlobalVars at
            // call time, so a token stored by LogOn applies to the next request.
            Request request = new Request.Builder()
                    .url(url)
                    .cacheControl(new CacheControl.Builder().noCache().build())
                    .addHeader("Accept", "application/json")
                    .addHeader("Authorization", "Bearer " + GlobalVars.access_token)
                    .build();
            Response response  = client.newCall(request).execute();
            // Only status 200 with the reason phrase "OK" counts; any other answer, and any
            // IOException, returns "{}".
            if (response.code() == 200 && response.message().equals("OK")) {
                returnval = response.body().string();
            }
            response.close();
        } catch (IOException io) {
        }
        return returnval;
    }

    private String APIreqPOST(String url, String par) {
        // Unlike APIreq, failure returns null; LogOn's catch turns that into "ERROR".
        String returnval = null;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        RequestBody postform;
        try {
            postform = RequestBody.create(MediaType.parse(par), par);

            // Sent as a form body; the token request carries no Authorization header.
            Request request = new Request.Builder()
                    .url(url)
                    .post(postform)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .build();

            Response response = client.newCall(request).execute();
            if (response.code() == 200 && response.message().equals("OK")) {
                returnval = response.body().string();
            }
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return returnval;
    }

    public ArrayList GenresTVList() {
        String answer;

        answer = APIreq(baseurl + "/api/api_v2.php?_resource=users/" + String.valueOf(GlobalVars.user_id) + "/tv-genres");

        JSONObject jObject = null;
        JSONArray jArray = null;
        ArrayList arraylist = new ArrayList();

        try {
            jObject = new JSONObject(answer);
        } catch (JSONException e) {

        }
        if (jObject != null) {
            try {
                jArray = jObject.getJSONArray("results");
            } catch (JSONException e) {

            }
        }

        // The first entry is always a made-up "All" genre with id "0", present even when the
        // request fails.
        Map<String, String> allGenres = new HashMap<>();
        allGenres.put("id", "0");
        allGenres.put("name", "All");
        allGenres.put("color", "000001");
        arraylist.add(allGenres);

        // Without a readable answer only the "All" entry is returned
        if (jArray == null)
            return arraylist;

        // Reversed like the EPG list, with each title stored under "name"; an entry missing id or
        // title is skipped.
        for (int i= jArray.length()-1; i >=0; i--) {
            try {
                Map<String,String> genre = new HashMap<>();
                genre.put("id", jArray.getJSONObject(i).getString("id"));
                genre.put("name", jArray.getJSONObject(i).getString("title"));
                arraylist.add(genre);
            } catch (JSONException e) {

            }
        }

        return arraylist;
    }


    public ArrayList getCurEPG(int chId, long tFrom, long tTo) {
        String answer;

        String chStrId = String.valueOf(chId);

        // A tFrom of 0 asks for the next five programmes, otherwise the window from tFrom to tTo
        // is passed as given. Unlike GetTVEPG, this path has no users/ part and its items are
        // RTVEPGItem objects rather than maps.
        if (tFrom == 0)
            answer = APIreq(baseurl + "/api/api_v2.php?_resource=tv-channels/" + chStrId + "/epg&next=5");
        else
            answer = APIreq(baseurl + "/api/api_v2.php?_resource=tv-channels/" + chStrId + "/epg&from=" +  String.valueOf(tFrom) + "&to=" + String.valueOf(tTo));

        RTVEPGAnswer epgAnswer = (RTVEPGAnswer) getAnswerObject(answer, new RTVEPGAnswer());
        // Null when the answer has no results.
        return epgAnswer.results;

    }

    public ArrayList getCurEPG(int chId) {
        // Zero for both times selects the next-five request.
        return getCurEPG(chId, 0, 0);
    }

}
