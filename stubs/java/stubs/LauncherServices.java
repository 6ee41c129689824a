/*
 * STAND-IN for the launcher's web services (accounts, sign-in, licence, skins, manifest, game
 * tickets), which cannot be had here. It answers every path that ApiClient calls over HTTPS on
 * loopback, with a self-signed certificate made at start, and keeps its accounts in memory. Its
 * licence endpoint always refuses: it grants no game key, and game tickets need one.
 */
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class LauncherServices {
    public static final String STORE_PASSWORD = "changeit";
    private static final String PREFIX = "/api/v1/";
    private static final Duration USERNAME_COOLDOWN = Duration.ofDays(14);
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpsServer server;
    private final Path trustStore;
    private final String baseAddress;
    private final byte[] gameJar;
    private final String gameJarSha256;
    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Session> sessionsByAccessToken = new HashMap<>();
    private final Map<String, Session> sessionsByRefreshToken = new HashMap<>();

    private static final class Account {
        private String username;
        private final String email;
        private final byte[] passwordHash;
        private Instant usernameChangedAt;
        private String skinId;
        private byte[] skin;

        private Account(String username, String email, byte[] passwordHash) {
            this.username = username;
            this.email = email;
            this.passwordHash = passwordHash;
        }
    }

    private record Session(Account account, String accessToken, String refreshToken) {
    }

    /** An error answer: its status and the message that the launcher shows. */
    private static final class Refusal extends Exception {
        private final int status;

        private Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Usage: LauncherServices [port] [folder for the certificate and trust store]. */
    public static void main(String[] args) throws Exception {
        LauncherServices services = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                Path.of(args.length > 1 ? args[1] : "target/stubs"));
        System.out.println("Stand-in launcher services at " + services.baseAddress());
        System.out.println("Trust store: " + services.trustStore().toAbsolutePath()
                + " (password " + STORE_PASSWORD + ")");
    }

    /** Starts on loopback; port 0 takes a free one. Requests are answered one at a time. */
    public static LauncherServices start(int port, Path folder) throws Exception {
        return new LauncherServices(port, folder);
    }

    private LauncherServices(int port, Path folder) throws Exception {
        Files.createDirectories(folder);
        Path keyStore = folder.resolve("services-key.p12");
        Path certificate = folder.resolve("services.cer");
        trustStore = folder.resolve("services-trust.p12");
        for (Path file : List.of(keyStore, certificate, trustStore)) {
            Files.deleteIfExists(file);
        }
        keytool("-genkeypair", "-alias", "services", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keyStore.toString());
        keytool("-exportcert", "-alias", "services", "-keystore", keyStore.toString(), "-file", certificate.toString());
        keytool("-importcert", "-noprompt", "-alias", "services", "-file", certificate.toString(),
                "-keystore", trustStore.toString());

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keyStore)) {
            keys.load(input, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        gameJar = buildGameJar();
        gameJarSha256 = HexFormat.of().formatHex(sha256(gameJar));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PREFIX, this::handle);
        server.start();
        baseAddress = "https://localhost:" + server.getAddress().getPort() + PREFIX;
    }

    public String baseAddress() {
        return baseAddress;
    }

    public Path trustStore() {
        return trustStore;
    }

    private static void keytool(String... arguments) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(arguments));
        command.addAll(List.of("-storetype", "PKCS12", "-storepass", STORE_PASSWORD));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    /** The published release: a jar holding StandInGame as its main class. */
    private static byte[] buildGameJar() throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, StandInGame.class.getName());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest);
             InputStream game = StandInGame.class.getResourceAsStream("StandInGame.class")) {
            jar.putNextEntry(new JarEntry("stubs/StandInGame.class"));
            game.transferTo(jar);
            jar.closeEntry();
        }
        return bytes.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            byte[] body = exchange.getRequestBody().readAllBytes();
            int status = 200;
            String type = "application/json";
            byte[] answer;
            try {
                if (path.equals("downloads/voxel2.jar")) {
                    type = "application/java-archive";
                    answer = gameJar;
                } else if (path.startsWith("skins/")) {
                    type = "image/png";
                    answer = skin(path.substring("skins/".length()));
                } else {
                    answer = JSON.writeValueAsBytes(answer(path, exchange, body));
                }
            } catch (Refusal refusal) {
                status = refusal.status;
                answer = JSON.writeValueAsBytes(Map.of("message", refusal.getMessage()));
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
        }
    }

    private Map<String, Object> answer(String path, HttpExchange exchange, byte[] body) throws Refusal {
        switch (path) {
            case "auth/register.php":
                return register(json(body));
            case "auth/login.php":
                return login(json(body));
            case "auth/refresh.php": {
                Session session = sessionsByRefreshToken.get(text(json(body), "refresh_token"));
                if (session == null) {
                    throw new Refusal(401, "Your remembered session has expired. Please sign in again.");
                }
                end(session);
                return signIn(session.account());
            }
            case "auth/logout.php":
                end(session(exchange));
                return Map.of("message", "Signed out.");
            case "license/activate.php":
                session(exchange);
                throw new Refusal(403, "The licence service refused this game key.");
            case "account/username.php":
                return changeUsername(session(exchange).account(), text(json(body), "username"));
            case "account/skin.php":
                return uploadSkin(session(exchange).account(), exchange, body);
            case "account/remove-skin.php": {
                Account account = session(exchange).account();
                account.skinId = null;
                account.skin = null;
                return accountAnswer("Your Voxel skin was reset to the default.", account);
            }
            case "launcher/manifest.php":
                return Map.of("release", Map.of(
                        "version", "2.0.0-stand-in",
                        "sha256", gameJarSha256,
                        "file_size", gameJar.length,
                        "jar_url", baseAddress + "downloads/voxel2.jar"));
            case "game/ticket.php":
                session(exchange);
                throw new Refusal(403, "A Voxel 2 game key is required to play.");
            default:
                throw new Refusal(404, "Unknown Voxel service.");
        }
    }

    private Map<String, Object> register(Map<String, Object> request) throws Refusal {
        String username = text(request, "username").trim();
        String email = text(request, "email").trim();
        String password = text(request, "password");
        if (username.isEmpty() || !email.contains("@")) {
            throw new Refusal(400, "Enter a username and an email address.");
        }
        if (password.length() < 10) {
            throw new Refusal(400, "Your password needs at least 10 characters.");
        }
        for (Account account : accounts) {
            if (account.username.equalsIgnoreCase(username)) {
                throw new Refusal(409, "That username is already taken.");
            }
            if (account.email.equalsIgnoreCase(email)) {
                throw new Refusal(409, "That email address already has a Voxel account.");
            }
        }
        accounts.add(new Account(username, email, sha256(password.getBytes(StandardCharsets.UTF_8))));
        return Map.of("message", "Your Voxel account was created. Sign in to continue.");
    }

    private Map<String, Object> login(Map<String, Object> request) throws Refusal {
        String identifier = text(request, "identifier").trim();
        byte[] passwordHash = sha256(text(request, "password").getBytes(StandardCharsets.UTF_8));
        for (Account account : accounts) {
            if ((account.username.equalsIgnoreCase(identifier) || account.email.equalsIgnoreCase(identifier))
                    && MessageDigest.isEqual(account.passwordHash, passwordHash)) {
                return signIn(account);
            }
        }
        throw new Refusal(401, "The username, email or password is incorrect.");
    }

    private Map<String, Object> signIn(Account account) {
        Session session = new Session(account, token(), token());
        sessionsByAccessToken.put(session.accessToken(), session);
        sessionsByRefreshToken.put(session.refreshToken(), session);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", session.accessToken());
        answer.put("refresh_token", session.refreshToken());
        answer.put("account", accountJson(account));
        return answer;
    }

    private void end(Session session) {
        sessionsByAccessToken.remove(session.accessToken());
        sessionsByRefreshToken.remove(session.refreshToken());
    }

    private Map<String, Object> changeUsername(Account account, String username) throws Refusal {
        username = username.trim();
        if (username.isEmpty()) {
            throw new Refusal(400, "Enter a new username.");
        }
        Instant next = nextUsernameChange(account);
        if (next != null) {
            throw new Refusal(429, "You can change your username again on " + next + ".");
        }
        for (Account other : accounts) {
            if (other != account && other.username.equalsIgnoreCase(username)) {
                throw new Refusal(409, "That username is already taken.");
            }
        }
        account.username = username;
        account.usernameChangedAt = Instant.now();
        return accountAnswer("Your username is now " + username + ".", account);
    }

    private Map<String, Object> uploadSkin(Account account, HttpExchange exchange, byte[] body) throws Refusal {
        Matcher boundary = Pattern.compile("boundary=(\\S+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        byte[] skin = boundary.find() ? multipart(body, boundary.group(1)).get("skin") : null;
        if (!isSkin(skin)) {
            throw new Refusal(400, "Skins must be 64 by 64 PNG images.");
        }
        account.skin = skin;
        account.skinId = token();
        return accountAnswer("Your Voxel skin was uploaded.", account);
    }

    /** The parts of a multipart/form-data body by name; ISO-8859-1 keeps every byte as one char. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            String data = part.substring(headerEnd + 4);
            data = data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data;
            parts.put(name.group(1), data.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static boolean isSkin(byte[] data) {
        try {
            boolean png = data != null && new String(data, StandardCharsets.ISO_8859_1).startsWith("\u0089PNG");
            BufferedImage image = png ? ImageIO.read(new ByteArrayInputStream(data)) : null;
            return image != null && image.getWidth() == 64 && image.getHeight() == 64;
        } catch (IOException exception) {
            return false;
        }
    }

    private byte[] skin(String name) throws Refusal {
        for (Account account : accounts) {
            if (account.skinId != null && name.equals(account.skinId + ".png")) {
                return account.skin;
            }
        }
        throw new Refusal(404, "No such skin.");
    }

    private Session session(HttpExchange exchange) throws Refusal {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Session session = authorization.startsWith("Bearer ")
                ? sessionsByAccessToken.get(authorization.substring("Bearer ".length())) : null;
        if (session == null) {
            throw new Refusal(401, "Please sign in again.");
        }
        return session;
    }

    private Map<String, Object> accountAnswer(String message, Account account) {
        return Map.of("message", message, "account", accountJson(account));
    }

    private Map<String, Object> accountJson(Account account) {
        Instant next = nextUsernameChange(account);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("username", account.username);
        json.put("email", account.email);
        json.put("has_game_key", false);
        json.put("can_change_username", next == null);
        json.put("next_username_change_at", next == null ? null : next.toString());
        json.put("skin_url", account.skinId == null ? null : baseAddress + "skins/" + account.skinId + ".png");
        return json;
    }

    /** When the account may next change its username, or null when it may now. */
    private static Instant nextUsernameChange(Account account) {
        Instant next = account.usernameChangedAt == null ? null : account.usernameChangedAt.plus(USERNAME_COOLDOWN);
        return next == null || !Instant.now().isBefore(next) ? null : next;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(byte[] body) throws Refusal {
        try {
            return JSON.readValue(body, Map.class);
        } catch (IOException exception) {
            throw new Refusal(400, "The request is not a JSON object.");
        }
    }

    private static String text(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
