package at.privario.milleniumbeatz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StationScreenTest {
    @Before
    public void setUp() {
        ScriptedServer.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ScriptedServer.json("/chat-api/dj-status", 200, "{\"authenticated\":false}");
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the visible button with this label, as a user would. */
    private static boolean click(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), label)) return true;
        }
        return false;
    }

    private static List<ScriptedServer.Request> posts(String path) {
        return ScriptedServer.requests(path).stream().filter(r -> r.method().equals("POST")).toList();
    }

    private static JSONObject posted(String path, int index) throws Exception {
        return new JSONObject(posts(path).get(index).body());
    }

    private static boolean shows(TextView view, String text) {
        return ScriptedServer.waitFor(() -> view.isShown() && text.contentEquals(view.getText()));
    }

    @Test
    public void chatListsMessagesAndSendsWithAKeptClientId() throws Exception {
        ScriptedServer.json("GET /chat-api/messages", 200, "{\"messages\":[{\"name\":\"Anna\",\"text\":\"Hallo\","
                + "\"createdAt\":\"2026-12-18T20:15:00+01:00\"},{\"name\":\"Max\",\"text\":\"Servus\",\"createdAt\":\"2026-12-18T20:16\",\"isDj\":true}]}");
        ScriptedServer.json("POST /chat-api/messages", 200, "{\"message\":\"Nachricht gesendet.\"}");
        MainActivity activity = launch();
        assertTrue(ScriptedServer.waitFor(() -> activity.chatList.getChildCount() == 2));
        assertEquals("20:15  Anna: Hallo", ((TextView) activity.chatList.getChildAt(0)).getText().toString());
        assertEquals("20:16  Max (DJ): Servus", ((TextView) activity.chatList.getChildAt(1)).getText().toString());
        activity.chatName.setText("Ben");
        activity.chatText.setText("Hi");
        assertTrue(click(activity.getWindow().getDecorView(), "Senden"));
        assertTrue(shows(activity.chatStatus, "Nachricht gesendet."));
        activity.chatText.setText("Noch mal");
        click(activity.getWindow().getDecorView(), "Senden");
        assertTrue(ScriptedServer.waitFor(() -> posts("/chat-api/messages").size() == 2));
        JSONObject first = posted("/chat-api/messages", 0);
        assertEquals("Ben", first.getString("name"));
        assertEquals("Hi", first.getString("text"));
        assertTrue(first.getString("clientId").length() > 0);
        assertEquals(first.getString("clientId"), posted("/chat-api/messages", 1).getString("clientId"));

        ScriptedServer.json("POST /chat-api/messages", 400, "{\"error\":\"Bitte gib eine Nachricht ein.\"}");
        click(activity.getWindow().getDecorView(), "Senden");
        assertTrue(shows(activity.chatStatus, "Bitte gib eine Nachricht ein."));
    }

    @Test
    public void wishFormSendsWhileWishesAreOpen() throws Exception {
        ScriptedServer.json("/api/nowplaying/station", 200, "{\"station\":{\"requests_enabled\":true}}");
        ScriptedServer.json("/wish-api/requests", 200, "{\"message\":\"Danke!\"}");
        MainActivity activity = launch();
        assertTrue(ScriptedServer.waitFor(() -> activity.wishBox.isShown()));
        activity.wishName.setText("Eva");
        activity.wishTitle.setText("Song");
        activity.wishArtist.setText("Band");
        activity.wishNote.setText("Bitte!");
        assertTrue(click(activity.wishBox, "Wunsch senden"));
        assertTrue(shows(activity.wishStatus, "Danke!"));
        JSONObject wish = posted("/wish-api/requests", 0);
        assertEquals("Eva|Song|Band|Bitte!|", String.join("|", wish.getString("requesterName"), wish.getString("songTitle"),
                wish.getString("artistOrLink"), wish.getString("note"), wish.getString("website")));

        ScriptedServer.json("/api/nowplaying/station", 200, "{\"station\":{\"requests_enabled\":false}}");
        assertTrue(ScriptedServer.waitFor(() -> !activity.wishBox.isShown()));
    }

    @Test
    public void djLogsInSavesEachEditorAndLogsOut() throws Exception {
        ScriptedServer.json("/chat-api/dj-login", 403, "{\"error\":\"Falsche PIN.\"}");
        ScriptedServer.json("GET /chat-api/maintenance", 200, "{\"enabled\":false,\"message\":\"Gleich zurück\"}");
        ScriptedServer.json("POST /chat-api/maintenance", 200, "{\"enabled\":true,\"message\":\"Umbau\",\"expectedEnd\":\"18 Uhr\"}");
        ScriptedServer.json("GET /chat-api/notice", 200, "{}");
        ScriptedServer.json("GET /chat-api/show", 200, "{}");
        ScriptedServer.json("POST /chat-api/notice", 200, "{\"enabled\":true,\"title\":\"Neu\"}");
        ScriptedServer.json("POST /chat-api/show", 200, "{\"enabled\":true,\"title\":\"Abendshow\"}");
        ScriptedServer.json("/chat-api/dj-logout", 200, "{}");
        MainActivity activity = launch();
        assertTrue(ScriptedServer.waitFor(() -> activity.loginBox.isShown() && !activity.djBox.isShown()));
        activity.pinField.setText("0000");
        click(activity.loginBox, "Anmelden");
        assertTrue(shows(activity.djStatus, "Falsche PIN."));
        ScriptedServer.json("/chat-api/dj-login", 200, "{\"authenticated\":true,\"name\":\"DJ Max\"}");
        click(activity.loginBox, "Anmelden");
        assertTrue(shows(activity.maintenanceMessage, "Gleich zurück"));
        assertTrue(activity.djStatus.getText().toString().contains("DJ Max") && !activity.loginBox.isShown());

        activity.maintenanceEnabled.setChecked(true);
        activity.maintenanceMessage.setText("Umbau");
        activity.maintenanceEnd.setText("18 Uhr");
        click(activity.djBox, "Wartung speichern");
        assertTrue(shows(activity.djStatus, "Wartung gespeichert."));
        assertEquals("{\"enabled\":true,\"message\":\"Umbau\",\"expectedEnd\":\"18 Uhr\"}", posted("/chat-api/maintenance", 0).toString());
        assertTrue(activity.maintenanceBox.isShown());

        activity.noticeEnabled.setChecked(true);
        activity.noticeTitleField.setText("Neu");
        activity.noticeVersionField.setText("9");
        click(activity.djBox, "Hinweis speichern");
        assertTrue(shows(activity.djStatus, "Hinweis gespeichert."));
        JSONObject notice = posted("/chat-api/notice", 0);
        assertEquals("true|false|Neu|9", notice.get("enabled") + "|" + notice.get("requiredUpdate") + "|" + notice.get("title") + "|" + notice.get("minAppVersionCode"));

        activity.showEnabled.setChecked(true);
        activity.showTitleField.setText("Abendshow");
        activity.showStartField.setText("2026-12-18T20:00:00.000Z");
        click(activity.djBox, "Sendung speichern");
        assertTrue(shows(activity.djStatus, "Sendung gespeichert."));
        JSONObject show = posted("/chat-api/show", 0);
        assertEquals("true|Abendshow|2026-12-18T20:00:00.000Z", show.get("enabled") + "|" + show.get("title") + "|" + show.get("startsAt"));

        click(activity.djBox, "Abmelden");
        assertTrue(activity.loginBox.isShown() && !activity.djBox.isShown());
        assertTrue(shows(activity.djStatus, "Abgemeldet."));
    }

    @Test
    public void maintenanceShowsItsMessageAndEnd() {
        ScriptedServer.json("/chat-api/maintenance", 200, "{\"enabled\":true,\"message\":\"Umbau\",\"expectedEnd\":\"18 Uhr\"}");
        MainActivity activity = launch();
        assertTrue(shows(activity.maintenanceText, "Umbau\nVoraussichtliches Ende: 18 Uhr"));
    }

    @Test
    public void liveShowIsShownWithItsTimes() {
        ScriptedServer.json("/chat-api/show", 200, "{\"visible\":true,\"live\":true,\"title\":\"Abendshow\",\"djName\":\"DJ Max\","
                + "\"startsAt\":\"2026-12-18T20:00+01:00\",\"endsAt\":\"2026-12-18T22:00+01:00\",\"message\":\"Viel Spaß\"}");
        MainActivity activity = launch();
        assertTrue(shows(activity.showText, "Abendshow mit DJ Max\n20:00 – 22:00\nViel Spaß"));
        assertTrue(activity.showLive.isShown());
    }

    @Test
    public void noticeButtonOpensItsUrl() {
        ScriptedServer.json("/chat-api/notice", 200, "{\"enabled\":true,\"title\":\"Neu\",\"actionLabel\":\"Ansehen\",\"actionUrl\":\"https://radio.example/neu\"}");
        MainActivity activity = launch();
        assertTrue(shows(activity.noticeTitle, "Neu"));
        assertTrue(click(activity.noticeBox, "Ansehen"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://radio.example/neu", opened.getDataString());
        assertTrue(click(activity.noticeBox, "Schließen"));
        assertTrue(!activity.noticeBox.isShown());
    }

    @Test
    public void requiredUpdateDownloadsAndStartsTheInstaller() throws Exception {
        byte[] apk = "PK neue Version".getBytes();
        ScriptedServer.json("/chat-api/notice", 200, "{\"enabled\":true,\"requiredUpdate\":true,\"minAppVersionCode\":9,"
                + "\"actionLabel\":\"Update\",\"actionUrl\":\"" + System.getProperty("milleniumbeatz.site") + "/update.apk\"}");
        ScriptedServer.answers.put("/update.apk", new ScriptedServer.Answer(200, "application/octet-stream", apk));
        MainActivity activity = launch();
        assertTrue(ScriptedServer.waitFor(() -> activity.noticeBox.isShown()));
        assertTrue(!activity.noticeClose.isShown());
        click(activity.noticeBox, "Update");
        assertTrue(ScriptedServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateApkProvider.updateUri(activity), installer.getData());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(apk, input.readAllBytes());
        }
    }
}
