/*
 * A plain stand-in for the time server and the real-name server that the library calls, which
 * can't be reached here. It serves HTTPS on 127.0.0.1:443 with stubs/test-cert.p12; a JVM started
 * with -Djdk.net.hosts.file=stubs/hosts reaches it under the names that the code gives. It checks
 * names and numbers against stubs/people.txt and prints each request that it answers.
 *
 * Run from the project's root, as root: java stubs/IdCheckServer.java [--now 2026-12-19T20:30:00] [--holiday 1]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IdCheckServer {
    private static final String NO_RECORD = "BUS AUTH CODE NO AUTH RECODE";
    private static final Map<String, String[]> people = new HashMap<>();
    /** userId of a pending check → the pi it gets once it passes */
    private static final Map<String, String> pending = new ConcurrentHashMap<>();
    private static long clockOffsetMillis;
    private static int holiday;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--now")) {
                long start = LocalDateTime.parse(args[i + 1]).atZone(ZoneId.systemDefault())
                        .toInstant().toEpochMilli();
                clockOffsetMillis = start - System.currentTimeMillis();
            } else if (args[i].equals("--holiday")) {
                holiday = Integer.parseInt(args[i + 1]);
            }
        }
        for (String line : Files.readAllLines(Paths.get("stubs/people.txt"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 2 && !line.startsWith("#")) {
                people.put(fields[1], fields);
            }
        }
        char[] password = "idcheck".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/test-cert.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", IdCheckServer::handle);
        server.start();
        System.out.println("IdCheckServer on https://127.0.0.1:443, " + people.size() + " people");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> request = raw.isEmpty() ? Map.of()
                : parse(new String(Base64.getDecoder().decode(raw.trim()), StandardCharsets.UTF_8));
        String answer;
        switch (path) {
            case "/returntime":
                answer = "{\"date\":" + (System.currentTimeMillis() + clockOffsetMillis) / 1000
                        + ",\"isHoliday\":" + holiday + "}";
                break;
            case "/userregister":
            case "/thirduserregister":
                answer = register(request);
                break;
            case "/registerquery":
            case "/thirdregisterquery":
                String pi = pending.get(request.getOrDefault("userId", ""));
                answer = pi == null ? failure(NO_RECORD) : success(pi);
                break;
            case "/postdata":
            case "/thirdpostdata":
                System.out.println("  report: bt=" + request.get("bt") + " si=" + request.get("si")
                        + (request.containsKey("pi") ? " pi=" + request.get("pi") : " di=" + request.get("di")));
                answer = "{\"code\":1,\"msg\":\"ok\"}";
                break;
            default:
                answer = null;
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + request + " -> " + answer);
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String register(Map<String, String> request) {
        String number = request.getOrDefault("idNumber", "");
        if (!hasValidCheckDigit(number)) {
            return failure("BUS AUTH IDNUM ILLEGAL");
        }
        String[] person = people.get(number);
        if (person == null || !person[0].equals(request.get("userName"))) {
            return failure(NO_RECORD);
        }
        if (person.length > 2 && person[2].equals("pending")) {
            pending.put(request.getOrDefault("userId", ""), piOf(number));
            return "{\"code\":2,\"msg\":\"pending\"}";
        }
        return success(piOf(number));
    }

    private static boolean hasValidCheckDigit(String number) {
        if (!number.matches("[0-9]{17}[0-9X]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (number.charAt(i) - '0') * weights[i];
        }
        return number.charAt(17) == "10X98765432".charAt(sum % 11);
    }

    /** The pi is the SHA-256 of the number, in hex, cut to 32 characters. */
    private static String piOf(String number) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(number.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String success(String pi) {
        return "{\"code\":1,\"msg\":\"ok\",\"pi\":\"" + pi + "\"}";
    }

    private static String failure(String msg) {
        return "{\"code\":0,\"msg\":\"" + msg + "\"}";
    }

    /** The library's bodies are flat JSON objects of strings. */
    private static Map<String, String> parse(String json) {
        Map<String, String> map = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        while (m.find()) {
            map.put(m.group(1), unescape(m.group(2)));
        }
        return map;
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                if (next == 'u') {
                    out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
