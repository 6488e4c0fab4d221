/*
 * Stand-in for the servers the app calls, none of which can be reached here: the show service
 * (BuildConfig.API_URL), the host of the versions JSON that HomeScreen checks and the host of the
 * song files. It answers on 127.0.0.1 at a port it picks, from a data folder that it reads on every
 * request, so a change to the folder shows in the next answer:
 *   shows.json             {"<rehearsal code>": {"showName": "...", "songs": ["<song name>", ...]}}
 *   versions.json          served as it is at /versions.json
 *   songs/<song name>.mp3  served at /songs/<song name>.mp3
 * A missing file is a 404.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ShowServiceStub implements AutoCloseable {
    private final Path data;
    private final HttpServer server;

    public ShowServiceStub(Path data) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rehearsal/legacy", this::logIn);
        server.createContext("/", this::serveFile);
        server.start();
    }

    /** The base URL, ending in "/", that the app's settings point at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** POST rehearsal/legacy: answers the organization whose show the form's rehearsalCode names. */
    private void logIn(HttpExchange exchange) throws IOException {
        String code = null;
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2 && URLDecoder.decode(pair[0], StandardCharsets.UTF_8).equals("rehearsalCode")) {
                code = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
            }
        }
        JsonObject shows = JsonParser.parseString(Files.readString(data.resolve("shows.json"))).getAsJsonObject();
        JsonObject answer = new JsonObject();
        if (!exchange.getRequestMethod().equals("POST")
                || exchange.getRequestHeaders().getFirst("x-platform-id") == null
                || exchange.getRequestHeaders().getFirst("x-client-id") == null) {
            answer.addProperty("statusCode", 400);
            answer.addProperty("success", false);
            answer.addProperty("message", "Bad request");
        } else if (code == null || !shows.has(code)) {
            answer.addProperty("statusCode", 404);
            answer.addProperty("success", false);
            answer.addProperty("message", "No show uses the rehearsal code " + code);
        } else {
            JsonObject stored = shows.getAsJsonObject(code);
            JsonArray songs = new JsonArray();
            for (JsonElement name : stored.getAsJsonArray("songs")) {
                JsonObject song = new JsonObject();
                song.addProperty("songName", name.getAsString());
                song.addProperty("songUrl", songUrl(name.getAsString()));
                songs.add(song);
            }
            JsonObject show = new JsonObject();
            show.addProperty("showName", stored.get("showName").getAsString());
            show.add("songs", songs);
            JsonArray organizationShows = new JsonArray();
            organizationShows.add(show);
            JsonObject organization = new JsonObject();
            organization.add("organizationShows", organizationShows);
            JsonArray result = new JsonArray();
            result.add(organization);
            answer.addProperty("statusCode", 200);
            answer.addProperty("success", true);
            answer.addProperty("message", "OK");
            answer.add("result", result);
        }
        send(exchange, answer.get("statusCode").getAsInt(), "application/json",
                answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String songUrl(String songName) {
        try {
            return url() + new URI(null, null, "songs/" + songName + ".mp3", null).getRawPath();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(songName, e);
        }
    }

    /** GET of a file in the data folder: the versions JSON and the songs. */
    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = data.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(data) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, file.toString().endsWith(".json") ? "application/json" : "audio/mpeg",
                Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
