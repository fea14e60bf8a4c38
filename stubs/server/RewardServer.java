// Stand-in for the app's PHP rewards server, which can't be had here: a small working server on
// the JDK's own HTTP server, serving the four paths the app calls under v1/sub/ from the
// parameters it sends. Accounts come from accounts.csv beside this file; issued hashes and
// tokens live in memory. Run from the project's root: java stubs/server/RewardServer.java 8089
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RewardServer {

    /**
     * Every handled path is this prefix plus a relative path. handle() strips exactly this many
     * characters, so the context registered in start() and the switch cases in handle() must agree
     * on it.
     */
    private static final String ROOT = "/v1/sub/";

    private final Map<String, String[]> accounts = new HashMap<>();   // account -> {password, email}
    private final Map<String, String> hashes = new HashMap<>();       // email -> issued hash
    /**
     * Tokens stay here after they are claimed. usedTokens records the claimed ones, so a second
     * claim with the same token gets "already used" rather than "Unknown token".
     */
    private final Map<Integer, String> tokens = new HashMap<>();      // token -> email
    private final Set<Integer> usedTokens = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final Path screenshots;
    /**
     * This is shared by every user and flips on each startClaim: the first call gets 1, the second
     * 2, the third 1 again.
     */
    private int nextAds = 1;

    RewardServer(Path accountsFile) throws IOException {
        for (String line : Files.readAllLines(accountsFile)) {
            String[] field = line.trim().split(",");
            if (field.length == 3 && !line.startsWith("#")) {
                accounts.put(field[0], new String[]{field[1], field[2]});
            }
        }
        // Each server instance writes claim screenshots into its own new temporary directory.
        screenshots = Files.createTempDirectory("reward-screenshots");
    }

    public static void main(String[] args) throws IOException {
        // A non-numeric argument makes parseInt throw before any server is created.
        String port = args.length > 0 ? args[0] : "8089";
        start(Integer.parseInt(port));
        System.out.println("Rewards stand-in listening on http://127.0.0.1:" + port + "/");
    }

    /** Starts the server on 127.0.0.1 at the port, with the accounts of stubs/server/accounts.csv. */
    public static HttpServer start(int port) throws IOException {
        RewardServer rewards = new RewardServer(Paths.get("stubs", "server", "accounts.csv"));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // This one context receives every path under ROOT. A RuntimeException from parsing becomes
        // a JSON error, still sent with status 200.
        http.createContext(ROOT, exchange -> {
            try {
                reply(exchange, rewards.handle(exchange));
            } catch (RuntimeException e) {
                reply(exchange, error("Bad request: " + e.getMessage()));
            }
        });
        http.start();
        return http;
    }

    /**
     * Being synchronized means the maps and nextAds are changed by one request at a time. The body
     * is read before the switch for every path: login reads a urlencoded body, status and
     * startClaim read the query, and claim reads multipart parts.
     */
    private synchronized String handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        switch (path) {
            case "login.php":
                return login(form(new String(body, StandardCharsets.UTF_8)));
            case "sfu/status_sfu.php":
                return status(form(exchange.getRequestURI().getRawQuery()));
            case "sfu/start_claim_sfu.php":
                return startClaim(form(exchange.getRequestURI().getRawQuery()));
            case "sfu/claim_sfu.php":
                return claim(multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body));
            default:
                return error("Unknown path: " + path);
        }
    }

    private String login(Map<String, String> params) {
        String[] account = accounts.get(params.get("account"));
        if (account == null || !account[0].equals(params.get("pass"))) {
            return error("Wrong account number or password!");
        }
        String email = account[1];
        // The hash is drawn on an email's first login and reused on later ones. It is 128 random
        // bits as 32 zero-padded lowercase hex digits, so 255 gives thirty zeros then "ff".
        String hash = hashes.computeIfAbsent(email, e -> String.format("%032x", new java.math.BigInteger(128, random)));
        return "{\"error\":false,\"email\":" + json(email) + ",\"hash\":" + json(hash) + ",\"login\":true}";
    }

    /**
     * Only emails that have logged in since this server started have a hash, so status, startClaim
     * and claim all need an earlier login.
     */
    private boolean known(String email, String hash) {
        return email != null && hash != null && hash.equals(hashes.get(email));
    }

    private String status(Map<String, String> params) {
        if (known(params.get("email"), params.get("hash"))) {
            return "{\"work\":true,\"message\":\"Work is on: solve captchas to reach your target.\"}";
        }
        return "{\"work\":false,\"message\":\"No work for this account.\"}";
    }

    private String startClaim(Map<String, String> params) {
        String email = params.get("email");
        if (!known(email, params.get("hash"))) {
            return error("Unknown user!");
        }
        int token;
        do {
            // This gives six digits, from 100000 to 999999. A draw that matches any issued token,
            // claimed or not, is redrawn, so each token belongs to one email.
            token = 100000 + random.nextInt(900000);
        } while (tokens.containsKey(token));
        tokens.put(token, email);
        int ads = nextAds;
        nextAds = nextAds == 1 ? 2 : 1;
        return "{\"error\":false,\"ads\":" + ads + ",\"token\":" + token + "}";
    }

    private String claim(Map<String, byte[]> parts) throws IOException {
        String user = text(parts, "user");
        if (!known(user, text(parts, "hash"))) {
            return error("Unknown user!");
        }
        String tokenText = text(parts, "token");
        // The 1–9 digit check keeps Integer.valueOf from overflowing. "0123" parses to 123, which
        // is below 100000, was never issued, and so gets "Unknown token".
        Integer token = tokenText == null || !tokenText.matches("\\d{1,9}") ? null : Integer.valueOf(tokenText);
        if (token == null || !user.equals(tokens.get(token))) {
            return error("Unknown token!");
        }
        if (usedTokens.contains(token)) {
            return error("This token is already used!");
        }
        byte[] screenshot = parts.get("sshot");
        if (screenshot == null || screenshot.length == 0) {
            return error("Screenshot is missing!");
        }
        // The file is written before the token is marked used. If the write throws, the token
        // stays unused and the claim can be retried.
        Files.write(screenshots.resolve("sshot_" + token + ".jpeg"), screenshot);
        usedTokens.add(token);
        return "{\"error\":false,\"message\":\"Reward claimed: it will be checked soon.\"}";
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** Reads name=value pairs of a query or a form-urlencoded body. */
    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null) {
            // Pairs without '=' or with an empty name are dropped, so "a=1&b&=2" gives only a=1. A
            // repeated name keeps its last value, and URLDecoder turns '+' into a space.
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /** Reads the parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        // Without a boundary the map is empty, so claim() finds no user and answers "Unknown
        // user!".
        if (at < 0) {
            return parts;
        }
        // ISO-8859-1 maps each byte to one char, so the file bytes survive the split.
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        // The preamble and the closing "--" piece have no blank line ending a header, so the check
        // below skips them.
        for (String part : raw.split("--" + contentType.substring(at + "boundary=".length()).trim())) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            // Requiring name=" before the header end stops a name=" inside file data from being
            // taken as the field name.
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            // The 6 is the length of name=". The name runs to the next quote, so in name="sshot";
            // filename="x.jpeg" it is sshot.
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            // The last two characters are the CRLF before the next boundary, so they are dropped.
            // Math.max keeps a part shorter than that from giving a negative range.
            String value = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String error(String message) {
        return "{\"error\":true,\"message\":" + json(message) + "}";
    }

    private static String json(String value) {
        // Only backslashes and double quotes are escaped.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Errors also go out with status 200, so the app must tell success from failure by the
        // "error" field.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
