/*
 * Fetches and updates the radio station's JSON state over HTTP: now playing, chat messages, DJ
 * login and the maintenance, notice and show banners, and posts song wishes. Every public method
 * builds a URL from SITE_BASE_URL, optionally a JSON body, and goes through request(). request()
 * blocks, returns the body on 2xx and otherwise throws IllegalStateException. The only mutable
 * state is djSessionCookie. request() stores it from chat-api responses and sends it back on later
 * chat-api calls; fetchDjStatus and logoutDj clear it. The update methods therefore carry a DJ
 * session only after a login response has set one.
 */
package at.privario.milleniumbeatz;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiClient {
    /**
     * All other URLs are built from this base; the system property milleniumbeatz.site replaces
     * it. request() matches CHAT_BASE_URL by prefix, so an endpoint moved out from under it no
     * longer receives the DJ session cookie.
     */
    static final String SITE_BASE_URL = System.getProperty("milleniumbeatz.site", "https://radio.example");
    static final String STREAM_URL = SITE_BASE_URL + "/listen/station/radio.mp3";
    static final String NOW_PLAYING_URL = SITE_BASE_URL + "/api/nowplaying/station";
    static final String CHAT_BASE_URL = SITE_BASE_URL + "/chat-api";
    static final String CHAT_URL = CHAT_BASE_URL + "/messages";
    static final String DJ_STATUS_URL = CHAT_BASE_URL + "/dj-status";
    static final String DJ_LOGIN_URL = CHAT_BASE_URL + "/dj-login";
    static final String DJ_LOGOUT_URL = CHAT_BASE_URL + "/dj-logout";
    static final String MAINTENANCE_URL = CHAT_BASE_URL + "/maintenance";
    static final String NOTICE_URL = CHAT_BASE_URL + "/notice";
    static final String SHOW_URL = CHAT_BASE_URL + "/show";
    /**
     * WISH_URL sits outside CHAT_BASE_URL, so wish posts neither send the DJ cookie nor update it.
     */
    static final String WISH_URL = SITE_BASE_URL + "/wish-api/requests";

    /**
     * Holds the "name=value" part of the DJ session cookie, or an empty string for no session.
     * volatile makes a value written by one thread visible to requests made on other threads.
     */
    private static volatile String djSessionCookie = "";

    /**
     * Private constructor: the class only has static members.
     */
    private ApiClient() {
    }

    /**
     * Every field is read with opt* defaults, so absent objects give fallback texts, zero
     * listeners and false flags. Only a failed request or invalid JSON throws.
     */
    static NowPlaying fetchNowPlaying() throws Exception {
        JSONObject data = new JSONObject(request("GET", NOW_PLAYING_URL, null));
        JSONObject nowPlaying = data.optJSONObject("now_playing");
        JSONObject song = nowPlaying == null ? null : nowPlaying.optJSONObject("song");
        JSONObject listenerInfo = data.optJSONObject("listeners");
        JSONObject station = data.optJSONObject("station");
        JSONObject live = data.optJSONObject("live");
        // The title falls back first to the song's text field, then to a fixed station text when
        // there is no song object at all.
        String title = song != null ? song.optString("title", song.optString("text", "Radio Example")) : "Radio Example";
        String artist = song == null ? "Live auf Sendung" : song.optString("artist", "Live auf Sendung");
        int listeners = listenerInfo == null ? 0 : listenerInfo.optInt("current", 0);
        boolean canRequest = station != null && station.optBoolean("requests_enabled", false);
        boolean isLiveDj = live != null && live.optBoolean("is_live", false);
        String streamerName = live == null ? "" : live.optString("streamer_name", "").trim();
        // A live flag without a streamer name gets a fixed default name. When not live, the name
        // stays as sent and may be empty.
        if (isLiveDj && streamerName.isEmpty()) {
            streamerName = "Dj-Example";
        }
        return new NowPlaying(title, artist, listeners, canRequest, isLiveDj, streamerName);
    }

    /**
     * Accepts either a bare JSON array or an object with a messages array. An object without
     * messages yields an empty list, and a payload that is neither shape throws while parsing.
     */
    static List<ChatMessage> fetchMessages() throws Exception {
        String payload = request("GET", CHAT_URL, null).trim();
        JSONArray entries = payload.startsWith("[") ? new JSONArray(payload) : new JSONObject(payload).optJSONArray("messages");
        List<ChatMessage> messages = new ArrayList<>();
        if (entries == null) {
            return messages;
        }
        // Keeps only the newest 40 entries. With 100 entries first is 60 and indexes 60 to 99 are
        // returned; with 10 entries first is 0.
        int first = Math.max(0, entries.length() - 40);
        for (int i = first; i < entries.length(); i++) {
            // Non-object entries are skipped. A missing id falls back to the array index, which is
            // unique only within one response.
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null) {
                messages.add(new ChatMessage(
                        entry.optString("id", String.valueOf(i)),
                        entry.optString("name", "Gast"),
                        entry.optString("text", ""),
                        entry.optString("createdAt", ""),
                        entry.optBoolean("isDj", false)
                ));
            }
        }
        return messages;
    }

    /**
     * Any non-2xx answer surfaces as the exception from request(). On success, cleared and message
     * default to false and empty.
     */
    static SendResult sendMessage(String name, String text, String clientId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("name", name);
        body.put("text", text);
        body.put("clientId", clientId);
        JSONObject response = new JSONObject(request("POST", CHAT_URL, body.toString()));
        return new SendResult(response.optBoolean("cleared", false), response.optString("message", ""));
    }

    /**
     * An unauthenticated answer also drops the stored cookie, so later chat-api requests stop
     * sending a session the server no longer accepts.
     */
    static DjStatus fetchDjStatus() throws Exception {
        JSONObject response = new JSONObject(request("GET", DJ_STATUS_URL, null));
        boolean authenticated = response.optBoolean("authenticated", false);
        if (!authenticated) {
            djSessionCookie = "";
        }
        return new DjStatus(authenticated, response.optString("name", ""));
    }

    /**
     * The session cookie itself is stored by request() from the login response's Set-Cookie
     * header. This method only reports what the response body says.
     */
    static DjStatus loginDj(String pin) throws Exception {
        JSONObject body = new JSONObject();
        body.put("pin", pin);
        JSONObject response = new JSONObject(request("POST", DJ_LOGIN_URL, body.toString()));
        return new DjStatus(response.optBoolean("authenticated", false), response.optString("name", ""));
    }

    /**
     * The finally block clears the local cookie even when the logout request throws, so the client
     * ends up without a session either way. The exception still propagates.
     */
    static void logoutDj() throws Exception {
        try {
            request("POST", DJ_LOGOUT_URL, "{}");
        } finally {
            djSessionCookie = "";
        }
    }

    /**
     * The "_=" parameter adds the current time in milliseconds, so every GET URL is distinct and a
     * URL-keyed cache cannot answer it. POSTs go to the plain URL.
     */
    static MaintenanceState fetchMaintenance() throws Exception {
        JSONObject response = new JSONObject(request("GET", MAINTENANCE_URL + "?_=" + System.currentTimeMillis(), null));
        return parseMaintenance(response);
    }

    /**
     * Returns the state parsed from the server's answer, not the values passed in.
     */
    static MaintenanceState updateMaintenance(boolean enabled, String message, String expectedEnd) throws Exception {
        JSONObject body = new JSONObject();
        body.put("enabled", enabled);
        body.put("message", message);
        body.put("expectedEnd", expectedEnd);
        JSONObject response = new JSONObject(request("POST", MAINTENANCE_URL, body.toString()));
        return parseMaintenance(response);
    }

    /**
     * Shared by the fetch and update paths so both fill missing fields with the same defaults:
     * disabled, a fixed maintenance text and an empty end.
     */
    private static MaintenanceState parseMaintenance(JSONObject response) {
        return new MaintenanceState(
                response.optBoolean("enabled", false),
                response.optString("message", "Wir führen gerade Wartungsarbeiten durch und sind bald wieder für dich da."),
                response.optString("expectedEnd", "")
        );
    }

    static NoticeState fetchNotice() throws Exception {
        JSONObject response = new JSONObject(request("GET", NOTICE_URL + "?_=" + System.currentTimeMillis(), null));
        return parseNotice(response);
    }

    /**
     * Same round trip as updateMaintenance. minAppVersionCode is sent as a JSON number.
     */
    static NoticeState updateNotice(boolean enabled, boolean requiredUpdate, String title, String message, String actionLabel,
                                    String actionUrl, int minAppVersionCode) throws Exception {
        JSONObject body = new JSONObject();
        body.put("enabled", enabled);
        body.put("requiredUpdate", requiredUpdate);
        body.put("title", title);
        body.put("message", message);
        body.put("actionLabel", actionLabel);
        body.put("actionUrl", actionUrl);
        body.put("minAppVersionCode", minAppVersionCode);
        JSONObject response = new JSONObject(request("POST", NOTICE_URL, body.toString()));
        return parseNotice(response);
    }

    /**
     * updatedAt is only read, never sent. A missing minAppVersionCode becomes 0.
     */
    private static NoticeState parseNotice(JSONObject response) {
        return new NoticeState(
                response.optBoolean("enabled", false),
                response.optBoolean("requiredUpdate", false),
                response.optString("title", "Wichtiger Hinweis"),
                response.optString("message", ""),
                response.optString("actionLabel", "Mehr erfahren"),
                response.optString("actionUrl", ""),
                response.optInt("minAppVersionCode", 0),
                response.optString("updatedAt", "")
        );
    }

    static ShowState fetchShow() throws Exception {
        JSONObject response = new JSONObject(request("GET", SHOW_URL + "?_=" + System.currentTimeMillis(), null));
        return parseShow(response);
    }

    /**
     * Sends six fields, while parseShow also reads visible, live and updatedAt; these come only
     * from the server's answer.
     */
    static ShowState updateShow(boolean enabled, String title, String djName, String startsAt, String endsAt, String message) throws Exception {
        JSONObject body = new JSONObject();
        body.put("enabled", enabled);
        body.put("title", title);
        body.put("djName", djName);
        body.put("startsAt", startsAt);
        body.put("endsAt", endsAt);
        body.put("message", message);
        JSONObject response = new JSONObject(request("POST", SHOW_URL, body.toString()));
        return parseShow(response);
    }

    private static ShowState parseShow(JSONObject response) {
        return new ShowState(
                response.optBoolean("enabled", false),
                response.optBoolean("visible", false),
                response.optBoolean("live", false),
                response.optString("title", ""),
                response.optString("djName", ""),
                response.optString("startsAt", ""),
                response.optString("endsAt", ""),
                response.optString("message", ""),
                response.optString("updatedAt", "")
        );
    }

    /**
     * The website field is always sent as an empty string. The returned text is the server's
     * message, or a fixed confirmation when it has none.
     */
    static String sendWish(String requesterName, String songTitle, String artistOrLink, String note) throws Exception {
        JSONObject body = new JSONObject();
        body.put("requesterName", requesterName);
        body.put("songTitle", songTitle);
        body.put("artistOrLink", artistOrLink);
        body.put("note", note);
        body.put("website", "");
        JSONObject response = new JSONObject(request("POST", WISH_URL, body.toString()));
        return response.optString("message", "Dein Musikwunsch ist im DJ-Wunschpostfach angekommen.");
    }

    /**
     * Performs one blocking HTTP call and returns the whole response body as text for statuses 200
     * to 299.
     */
    private static String request(String method, String endpoint, String payload) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        // Connecting fails after 8 s and each read after 10 s, so an unresponsive server ends the
        // call with an exception instead of blocking the caller indefinitely.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        // The cookie is sent only when one is stored and the URL starts with CHAT_BASE_URL.
        if (endpoint.startsWith(CHAT_BASE_URL) && !djSessionCookie.isEmpty()) {
            connection.setRequestProperty("Cookie", djSessionCookie);
        }
        if (payload != null) {
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The fixed length is the UTF-8 byte count, not the string length, so bodies with
            // multi-byte characters such as umlauts still declare the right Content-Length.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
        }
        // Cookies are captured from chat-api responses of any status, error responses included.
        int status = connection.getResponseCode();
        if (endpoint.startsWith(CHAT_BASE_URL)) {
            captureDjCookie(connection.getHeaderField("Set-Cookie"));
        }
        // Error bodies come from getErrorStream, which can be null; readAll then yields an empty
        // string.
        String body = readAll(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
        connection.disconnect();
        // The exception message is the body's JSON "error" field when present and non-empty.
        // Otherwise it is a generic text with the status: a 503 gives the generic text containing
        // 503. A body that is not JSON is ignored.
        if (status < 200 || status >= 300) {
            String message = "Anfrage fehlgeschlagen (" + status + ")";
            try {
                JSONObject data = new JSONObject(body);
                String apiMessage = data.optString("error", "");
                if (!apiMessage.isEmpty()) {
                    message = apiMessage;
                }
            } catch (Exception ignored) {
            }
            throw new IllegalStateException(message);
        }
        return body;
    }

    /**
     * Examines only the single value getHeaderField returned and keeps the part before the first
     * semicolon, which drops attributes such as Path. Other cookie names are ignored. A value of
     * exactly "radio_dj_session=" with nothing after it clears the stored session.
     */
    private static void captureDjCookie(String setCookie) {
        if (setCookie == null || setCookie.isEmpty()) {
            return;
        }
        String value = setCookie.split(";", 2)[0].trim();
        if (!value.startsWith("radio_dj_session=")) {
            return;
        }
        djSessionCookie = value.equals("radio_dj_session=") ? "" : value;
    }

    /**
     * Lines are appended without separators, which leaves JSON content intact. A null stream
     * returns an empty string.
     */
    private static String readAll(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Parses a UTC timestamp with milliseconds and a trailing Z, and formats it as HH:mm in the
     * device's default time zone.
     */
    static String formatTime(String isoDate) {
        if (isoDate == null || isoDate.isEmpty()) {
            return "";
        }
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = parser.parse(isoDate);
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        } catch (Exception ignored) {
            // When parsing fails, for example on a timestamp without milliseconds, it returns
            // characters 11 to 15, the HH:mm part of a string shaped yyyy-MM-ddTHH:mm, without
            // time-zone conversion. Strings shorter than 16 characters give an empty result.
            return isoDate.length() >= 16 ? isoDate.substring(11, 16) : "";
        }
    }

    /**
     * Immutable snapshot built by fetchNowPlaying. requestsEnabled mirrors
     * station.requests_enabled and liveDj mirrors live.is_live.
     */
    static final class NowPlaying {
        final String title;
        final String artist;
        final int listeners;
        final boolean requestsEnabled;
        final boolean liveDj;
        final String streamerName;

        NowPlaying(String title, String artist, int listeners, boolean requestsEnabled, boolean liveDj, String streamerName) {
            this.title = title;
            this.artist = artist;
            this.listeners = listeners;
            this.requestsEnabled = requestsEnabled;
            this.liveDj = liveDj;
            this.streamerName = streamerName;
        }
    }

    /**
     * One chat entry with the defaults filled in by fetchMessages. createdAt keeps the raw server
     * string.
     */
    static final class ChatMessage {
        final String id;
        final String name;
        final String text;
        final String createdAt;
        final boolean isDj;

        ChatMessage(String id, String name, String text, String createdAt, boolean isDj) {
            this.id = id;
            this.name = name;
            this.text = text;
            this.createdAt = createdAt;
            this.isDj = isDj;
        }
    }

    /**
     * Result of sendMessage, read from the response's cleared and message fields.
     */
    static final class SendResult {
        final boolean cleared;
        final String message;

        SendResult(boolean cleared, String message) {
            this.cleared = cleared;
            this.message = message;
        }
    }

    /**
     * Authentication state as reported by the login or status response body.
     */
    static final class DjStatus {
        final boolean authenticated;
        final String name;

        DjStatus(boolean authenticated, String name) {
            this.authenticated = authenticated;
            this.name = name;
        }
    }

    static final class MaintenanceState {
        final boolean enabled;
        final String message;
        final String expectedEnd;

        MaintenanceState(boolean enabled, String message, String expectedEnd) {
            this.enabled = enabled;
            this.message = message;
            this.expectedEnd = expectedEnd;
        }
    }

    /**
     * Banner state returned by fetchNotice and updateNotice through parseNotice.
     */
    static final class NoticeState {
        final boolean enabled;
        final boolean requiredUpdate;
        final String title;
        final String message;
        final String actionLabel;
        final String actionUrl;
        final int minAppVersionCode;
        final String updatedAt;

        NoticeState(boolean enabled, boolean requiredUpdate, String title, String message, String actionLabel, String actionUrl, int minAppVersionCode, String updatedAt) {
            this.enabled = enabled;
            this.requiredUpdate = requiredUpdate;
            this.title = title;
            this.message = message;
            this.actionLabel = actionLabel;
            this.actionUrl = actionUrl;
            this.minAppVersionCode = minAppVersionCode;
            this.updatedAt = updatedAt;
        }
    }

    /**
     * Show state from parseShow. Every string defaults to empty and every flag to false.
     */
    static final class ShowState {
        final boolean enabled;
        final boolean visible;
        final boolean live;
        final String title;
        final String djName;
        final String startsAt;
        final String endsAt;
        final String message;
        final String updatedAt;

        ShowState(boolean enabled, boolean visible, boolean live, String title, String djName, String startsAt, String endsAt, String message, String updatedAt) {
            this.enabled = enabled;
            this.visible = visible;
            this.live = live;
            this.title = title;
            this.djName = djName;
            this.startsAt = startsAt;
            this.endsAt = endsAt;
            this.message = message;
            this.updatedAt = updatedAt;
        }
    }
}
