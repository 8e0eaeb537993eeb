/*
 * Stand-in for the text-to-speech web service that SpeechLoader.fetchSpeech calls, which can't be
 * reached from here. A small HTTP server on 127.0.0.1 that the app reaches as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so it takes the absolute URI that a proxied
 * GET carries. GET /translate_tts?q=TEXT&tl=LANG answers audio/mpeg: TEXT spoken in the voice LANG
 * by Debian's espeak-ng and encoded to MP3 by lame.
 *
 * Run: java stubs/SpeechStub.java [port]   (port 8089 when none is given)
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class SpeechStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/translate_tts", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            byte[] mp3 = speak(query.getOrDefault("q", ""), query.getOrDefault("tl", "en"));
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(mp3.length > 0 ? 200 : 502, mp3.length > 0 ? mp3.length : -1);
            exchange.getResponseBody().write(mp3);
            exchange.close();
        });
        server.start();
        System.out.println("speech stand-in on 127.0.0.1:" + port);
    }

    /** The text, read by espeak-ng from its standard input in the voice lang, as MP3 from lame. */
    static byte[] speak(String text, String lang) throws IOException {
        Process process = new ProcessBuilder("sh", "-c", "espeak-ng -v \"$0\" --stdout | lame --quiet - -", lang)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream out = process.getInputStream()) {
            return out.readAllBytes();
        }
    }
}
