package cn.draridex.videolink;

import cn.draridex.videolink.core.Wire;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 4-digit pairing over HTTPS. The sender registers a fresh random key and gets a code; the
 * receiver trades the code for that key. The service holds a key for 2 minutes and pairs it once.
 */
final class PairingClient implements AutoCloseable {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public final String code;
    public final String key;
    private final OkHttpClient client;
    private final HttpUrl url;
    private final boolean sender;

    private PairingClient(OkHttpClient client, HttpUrl url, boolean sender, String code, String key) {
        this.client = client; this.url = url; this.sender = sender; this.code = code; this.key = key;
    }

    /**
     * The service is at the relay's host and port: wss://host[:port]/path keeps both, host[:port]
     * takes port 39060 when none is given.
     */
    static HttpUrl service(String server) {
        if (server.startsWith("wss://")) return HttpUrl.get(server.replaceFirst("^wss:", "https:")).newBuilder().encodedPath("/pair").build();
        String[] parts = server.split(":");
        return new HttpUrl.Builder().scheme("https").host(parts[0]).port(parts.length == 2 ? Integer.parseInt(parts[1]) : 39060).encodedPath("/pair").build();
    }

    static PairingClient open(String server, boolean sender, String code) throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).callTimeout(10, TimeUnit.SECONDS).build();
        HttpUrl url = service(server);
        try {
            String key = sender ? Wire.newSecret() : null;
            JSONObject reply = post(client, url, sender ? new JSONObject().put("key", key) : new JSONObject().put("code", code));
            return sender ? new PairingClient(client, url, true, reply.getString("code"), key)
                    : new PairingClient(client, url, false, code, reply.getString("key"));
        } catch (Exception e) {
            shutdown(client);
            throw e;
        }
    }

    private static JSONObject post(OkHttpClient client, HttpUrl url, JSONObject body) throws Exception {
        try (Response response = client.newCall(new Request.Builder().url(url).post(RequestBody.create(body.toString(), JSON)).build()).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            JSONObject reply = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            if (!response.isSuccessful()) throw new IOException(reply.optString("error", "配对服务错误 HTTP " + response.code()));
            return reply;
        }
    }

    private static void shutdown(OkHttpClient client) { client.dispatcher().executorService().shutdown(); client.connectionPool().evictAll(); }

    /**
     * A sender withdraws its code, so an unused code cannot be paired after the test ends.
     */
    @Override public void close() {
        if (sender) {
            try (Response ignored = client.newCall(new Request.Builder().url(url.newBuilder().addQueryParameter("code", code).build()).delete().build()).execute()) {
            } catch (Exception ignored) {
            }
        }
        shutdown(client);
    }
}
