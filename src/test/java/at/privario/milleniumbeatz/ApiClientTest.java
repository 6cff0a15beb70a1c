package at.privario.milleniumbeatz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ApiClientTest {
    private static final String NOW_PLAYING = "/api/nowplaying/station";

    @Before
    public void setUp() {
        ScriptedServer.reset();
    }

    @Test
    public void nowPlayingFallsBackFieldByField() throws Exception {
        ScriptedServer.json(NOW_PLAYING, 200, "{}");
        ApiClient.NowPlaying empty = ApiClient.fetchNowPlaying();
        assertEquals("Radio Example", empty.title);
        assertEquals("Live auf Sendung", empty.artist);
        assertEquals(0, empty.listeners);
        assertFalse(empty.requestsEnabled || empty.liveDj);
        ScriptedServer.json(NOW_PLAYING, 200, "{\"now_playing\":{\"song\":{\"text\":\"A - B\"}},\"listeners\":{\"current\":7},"
                + "\"station\":{\"requests_enabled\":true},\"live\":{\"is_live\":true,\"streamer_name\":\"  \"}}");
        ApiClient.NowPlaying live = ApiClient.fetchNowPlaying();
        assertEquals("A - B", live.title);
        assertEquals(7, live.listeners);
        assertTrue(live.requestsEnabled && live.liveDj);
        assertEquals("Dj-Example", live.streamerName);
    }

    @Test
    public void failedRequestThrowsTheServersErrorOrItsStatus() {
        ScriptedServer.json(NOW_PLAYING, 403, "{\"error\":\"Gesperrt.\"}");
        assertEquals("Gesperrt.", assertThrows(IllegalStateException.class, ApiClient::fetchNowPlaying).getMessage());
        ScriptedServer.json(NOW_PLAYING, 500, "kaputt");
        assertEquals("Anfrage fehlgeschlagen (500)", assertThrows(IllegalStateException.class, ApiClient::fetchNowPlaying).getMessage());
    }

    @Test
    public void formatTimeFallsBackToTheRawClockOrNothing() {
        assertEquals("20:15", ApiClient.formatTime("2026-12-18T20:15:00+01:00"));
        assertEquals("", ApiClient.formatTime("20:15"));
        assertEquals("", ApiClient.formatTime(null));
    }

    @Test
    public void messagesKeepTheLast40ObjectsWithDefaults() throws Exception {
        ScriptedServer.json("/chat-api/messages", 200, "{\"ok\":true}");
        assertTrue(ApiClient.fetchMessages().isEmpty());
        StringBuilder entries = new StringBuilder("{\"messages\":[");
        for (int i = 0; i < 45; i++) entries.append("{\"id\":\"m").append(i).append("\",\"text\":\"t\"},");
        ScriptedServer.json("/chat-api/messages", 200, entries + "\"kein Objekt\",{}]}");
        List<ApiClient.ChatMessage> messages = ApiClient.fetchMessages();
        assertEquals(39, messages.size());
        assertEquals("m7", messages.get(0).id);
        ApiClient.ChatMessage bare = messages.get(38);
        assertEquals("46", bare.id);
        assertEquals("Gast", bare.name);
        assertEquals("", bare.text + bare.createdAt);
        assertFalse(bare.isDj);
    }

    @Test
    public void djCookieGoesToChatApiOnlyAndIsDropped() throws Exception {
        ScriptedServer.json("/chat-api/dj-login", 200, "{\"authenticated\":true,\"name\":\"DJ Max\"}");
        ScriptedServer.answers.put("cookie", new ScriptedServer.Answer(200, "", "radio_dj_session=abc; Path=/; HttpOnly".getBytes()));
        ScriptedServer.json("/chat-api/dj-status", 200, "{\"authenticated\":true,\"name\":\"DJ Max\"}");
        ScriptedServer.json(NOW_PLAYING, 200, "{}");
        ScriptedServer.json("/wish-api/requests", 200, "{}");
        assertTrue(ApiClient.loginDj("1234").authenticated);
        ApiClient.fetchDjStatus();
        ApiClient.fetchNowPlaying();
        ApiClient.sendWish("a", "b", "c", "d");
        assertEquals("radio_dj_session=abc", ScriptedServer.requests("/chat-api/dj-status").get(0).cookie());
        assertNull(ScriptedServer.requests(NOW_PLAYING).get(0).cookie());
        assertNull(ScriptedServer.requests("/wish-api/requests").get(0).cookie());

        ScriptedServer.json("/chat-api/dj-status", 200, "{\"authenticated\":false}");
        ApiClient.fetchDjStatus();
        ApiClient.fetchDjStatus();
        assertNull(ScriptedServer.requests("/chat-api/dj-status").get(2).cookie());

        ApiClient.loginDj("1234");
        ScriptedServer.answers.remove("cookie");
        ApiClient.loginDj("1234");
        ApiClient.fetchDjStatus();
        assertNull(ScriptedServer.requests("/chat-api/dj-status").get(3).cookie());

        ScriptedServer.answers.put("cookie", new ScriptedServer.Answer(200, "", "radio_dj_session=def".getBytes()));
        ApiClient.loginDj("1234");
        ScriptedServer.json("/chat-api/dj-logout", 500, "{}");
        ScriptedServer.answers.put("cookie", new ScriptedServer.Answer(200, "", "other=1".getBytes()));
        assertThrows(IllegalStateException.class, ApiClient::logoutDj);
        ApiClient.fetchDjStatus();
        assertNull(ScriptedServer.requests("/chat-api/dj-status").get(4).cookie());
    }
}
