// Stand-in for the platform's server: a small HTTP server on loopback for /api/v2 that answers the
// bootstrap of the package registered with it at its start, keeps push notification tokens and
// stores uploads, which a GET of the answered URL gives back.
package com.melrania.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class PlatformServer
{
    private final HttpServer mServer;
    private final String mAndroidPackage;
    private final String mAppId;
    public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();

    public PlatformServer(String androidPackage, String appId) throws IOException
    {
        mAndroidPackage = androidPackage;
        mAppId = appId;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/api/v2", this::api);
        mServer.createContext("/uploads/", this::download);
        mServer.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException
    {
        byte[] body = readAll(exchange.getRequestBody());
        int newline = indexOf(body, (byte) '\n');
        String firstLine = new String(body, 0, newline == -1 ? body.length : newline, StandardCharsets.UTF_8);
        try
        {
            JSONObject request = new JSONObject(firstLine);
            JSONObject data = request.optJSONObject("data");
            String action = request.optString("action");
            if (action.equals("Upload") && newline != -1)
            {
                String name = uploads.size() + 1 + data.optString("fileSuffix");
                uploads.put(name, Arrays.copyOfRange(body, newline + 1, body.length));
                reply(exchange, 200, url() + "/uploads/" + name);
            }
            else if (action.equals("Catalog") && data.optString("command").equals("bootstrap"))
            {
                JSONObject answer = new JSONObject();
                if (mAndroidPackage.equals(data.optString("androidPackage")))
                {
                    answer.put("appId", mAppId);
                    answer.put("localytics", "localytics-" + mAppId);
                }
                reply(exchange, 200, answer.toString());
            }
            else if (action.equals("RegisterPushNotification"))
            {
                tokens.put(data.getString("device_id"), data.getString("token"));
                reply(exchange, 200, new JSONObject().put("token", data.getString("token")).toString());
            }
            else
            {
                reply(exchange, 400, "unknown action");
            }
        }
        catch (Exception e)
        {
            reply(exchange, 400, "bad request: " + e.getMessage());
        }
    }

    private void download(HttpExchange exchange) throws IOException
    {
        byte[] stored = uploads.get(exchange.getRequestURI().getPath().substring("/uploads/".length()));
        exchange.sendResponseHeaders(stored == null ? 404 : 200, stored == null ? -1 : stored.length);
        try (OutputStream os = exchange.getResponseBody())
        {
            if (stored != null)
                os.write(stored);
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody())
        {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] bytes, byte b)
    {
        for (int i = 0; i < bytes.length; i++)
            if (bytes[i] == b)
                return i;
        return -1;
    }
}
