package at.privario.milleniumbeatz;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The tests' local server: each path gives the answer that a test scripted, and every request is
 * recorded; the answer under "cookie" is the Set-Cookie header of dj-login and dj-logout (an empty
 * session without it). It sets milleniumbeatz.site before ApiClient is first loaded.
 */
final class ScriptedServer {
    record Request(String method, String path, String cookie, String body) {
    }

    record Answer(int status, String type, byte[] body) {
    }

    static final Map<String, Answer> answers = new ConcurrentHashMap<>();
    static final List<Request> requests = new CopyOnWriteArrayList<>();

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestHeaders().getFirst("Cookie"),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                Answer answer = answers.getOrDefault(exchange.getRequestMethod() + " " + path,
                        answers.getOrDefault(path, new Answer(404, "application/json", "{\"error\":\"Nicht gefunden.\"}".getBytes())));
                exchange.getResponseHeaders().set("Content-Type", answer.type());
                if (path.startsWith("/chat-api/dj-log")) exchange.getResponseHeaders().set("Set-Cookie", answers.get("cookie") == null
                        ? "radio_dj_session=" : new String(answers.get("cookie").body()));
                exchange.sendResponseHeaders(answer.status(), answer.body().length);
                exchange.getResponseBody().write(answer.body());
                exchange.close();
            });
            server.start();
            System.setProperty("milleniumbeatz.site", "http://127.0.0.1:" + server.getAddress().getPort());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ScriptedServer() {
    }

    static void reset() {
        answers.clear();
        requests.clear();
    }

    /** Scripts path, or "METHOD path", to answer with status and a JSON body. */
    static void json(String path, int status, String body) {
        answers.put(path, new Answer(status, "application/json", body.getBytes(StandardCharsets.UTF_8)));
    }

    static List<Request> requests(String path) {
        return requests.stream().filter(request -> request.path().equals(path)).toList();
    }

    /** Scripts the stream as mono 16-bit PCM WAV: a 55 Hz kick twice a second over a soft 440 Hz tone. */
    static void wavStream(int seconds) {
        int rate = 44100, samples = rate * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double t = i / (double) rate, beat = t % 0.5;
            wav.putShort((short) (20000 * (Math.sin(2 * Math.PI * 55 * beat) * Math.exp(-beat * 12)
                    + 0.2 * Math.sin(2 * Math.PI * 440 * t))));
        }
        answers.put("/listen/station/radio.mp3", new Answer(200, "audio/wav", wav.array()));
    }

    /** Lets the main looper's clock run in small steps until condition holds, for at most ten seconds of real time. */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }
}
