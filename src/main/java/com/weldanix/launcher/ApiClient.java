/*
 * Wraps the launcher's HTTP calls to the Voxel services. Each public method builds a request for
 * one PHP endpoint under the base address, sends it, and turns the JSON reply into a Models value
 * or a message. JSON calls go through sendJson, which copies the payload, adds the access token
 * when the call is authenticated, and hands the request to send. uploadSkin builds its own
 * multipart body but reuses request and send. The access token is shared mutable state set through
 * setAccessToken, and authenticated calls throw a 401 ApiException until it is set to a non-blank
 * value.
 */
package com.weldanix.launcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class ApiClient implements AutoCloseable {
    private final HttpClient client;
    private final URI baseAddress;
    /**
     * Volatile so a token set on one thread is seen by requests made on another; null or blank
     * means signed out.
     */
    private volatile String accessToken;

    ApiClient(URI baseAddress) {
        this.baseAddress = baseAddress;
        // One client serves every call. NORMAL redirects are followed except from HTTPS to HTTP,
        // and the 20-second limit covers only connecting, while each request sets its own overall
        // timeout.
        client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    String accessToken() {
        return accessToken;
    }

    /**
     * Unauthenticated; returns only the reply's message field rather than a model.
     */
    String register(String username, String email, String password)
            throws IOException, InterruptedException, ApiException {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("username", username);
        payload.put("email", email);
        payload.put("password", password);
        Map<String, Object> response = sendJson("POST", "auth/register.php", payload, false);
        return Models.text(response, "message");
    }

    Models.AuthenticationResponse login(String identifier, String password, boolean remember)
            throws IOException, InterruptedException, ApiException {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("identifier", identifier);
        payload.put("password", password);
        payload.put("remember", remember);
        // device_name is sent with both login and refresh, taken from the host's name by
        // deviceName().
        payload.put("device_name", deviceName());
        Map<String, Object> response = sendJson("POST", "auth/login.php", payload, false);
        return Models.authentication(response);
    }

    /**
     * Passes false for authenticated, so no access token is required and this works even when none
     * is set.
     */
    Models.AuthenticationResponse refresh(String refreshToken)
            throws IOException, InterruptedException, ApiException {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("refresh_token", refreshToken);
        payload.put("device_name", deviceName());
        Map<String, Object> response = sendJson("POST", "auth/refresh.php", payload, false);
        return Models.authentication(response);
    }

    /**
     * Authenticated: sendJson adds access_token to the body and request adds the token headers, so
     * a missing token fails before any network call.
     */
    Models.AccountResponse activateKey(String gameKey)
            throws IOException, InterruptedException, ApiException {
        Map<String, Object> response = sendJson("POST", "license/activate.php",
                Map.of("game_key", gameKey), true);
        return Models.accountResponse(response);
    }

    Models.AccountResponse changeUsername(String username)
            throws IOException, InterruptedException, ApiException {
        Map<String, Object> response = sendJson("POST", "account/username.php",
                Map.of("username", username), true);
        return Models.accountResponse(response);
    }

    Models.AccountResponse removeSkin()
            throws IOException, InterruptedException, ApiException {
        // An empty Map.of() is sent rather than null because sendJson only adds access_token to a
        // non-null payload.
        Map<String, Object> response = sendJson("POST", "account/remove-skin.php",
                Map.of(), true);
        return Models.accountResponse(response);
    }

    Models.LauncherManifest manifest()
            throws IOException, InterruptedException, ApiException {
        // A null payload means no body, no Content-Type and no token requirement.
        Map<String, Object> response = sendJson("GET", "launcher/manifest.php", null, false);
        return Models.manifest(response);
    }

    Models.TicketResponse createGameTicket()
            throws IOException, InterruptedException, ApiException {
        Map<String, Object> response = sendJson("POST", "game/ticket.php",
                Map.of(), true);
        return Models.ticket(response);
    }

    void logout(String refreshToken)
            throws IOException, InterruptedException, ApiException {
        // A null refresh token is sent as an empty string because Map.of rejects null values.
        sendJson("POST", "auth/logout.php", Map.of("refresh_token", refreshToken == null ? "" : refreshToken), true);
    }

    /**
     * Fetches an absolute address without going through request(), so no Accept or token headers
     * are added. The whole body is held in memory, and a non-2xx status is reported with the
     * skin-download message.
     */
    byte[] downloadBytes(URI uri)
            throws IOException, InterruptedException, ApiException {
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(60))
                .header("User-Agent", "VoxelJavaLauncher/1.0")
                .GET()
                .build();
        HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new ApiException("The account skin could not be downloaded.", response.statusCode());
        }
        return response.body();
    }

    Models.AccountResponse uploadSkin(Path skinFile)
            throws IOException, InterruptedException, ApiException {
        // Checked first so a signed-out call fails before the file is read.
        requireAuthentication();
        // Removing the UUID's dashes leaves 32 hex characters, making the boundary unlikely to
        // occur inside the PNG bytes.
        String boundary = "VoxelBoundary" + UUID.randomUUID().toString().replace("-", "");
        byte[] fileBytes = Files.readAllBytes(skinFile);
        // The body is a header part, then the raw file bytes, then a second part carrying
        // access_token and the closing boundary. Only the text around the file is UTF-8 encoded;
        // the file bytes are copied unchanged.
        String header = "--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"skin\"; filename=\""
                + safeFilename(skinFile)
                + "\"\r\nContent-Type: image/png\r\n\r\n";
        String footer = "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"access_token\"\r\n\r\n"
                + accessToken
                + "\r\n--" + boundary + "--\r\n";
        byte[] headerBytes = header.getBytes(StandardCharsets.UTF_8);
        byte[] footerBytes = footer.getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[headerBytes.length + fileBytes.length + footerBytes.length];
        System.arraycopy(headerBytes, 0, body, 0, headerBytes.length);
        System.arraycopy(fileBytes, 0, body, headerBytes.length, fileBytes.length);
        System.arraycopy(footerBytes, 0, body, headerBytes.length + fileBytes.length, footerBytes.length);

        // request(..., true) adds the same token headers as the JSON calls, so the token travels
        // both in headers and in the form field.
        HttpRequest request = request("account/skin.php", true)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
        return Models.accountResponse(send(request));
    }

    private Map<String, Object> sendJson(String method, String path, Map<String, Object> rawPayload, boolean authenticated)
            throws IOException, InterruptedException, ApiException {
        // The caller's map is copied because the public methods pass immutable Map.of maps and
        // access_token must be added to it.
        Map<String, Object> payload = rawPayload == null ? null : new LinkedHashMap<>(rawPayload);
        // With a null payload no access_token field is added, but request() below still requires
        // the token and sends it in headers.
        if (authenticated && payload != null) {
            requireAuthentication();
            payload.put("access_token", accessToken);
        }
        HttpRequest.Builder builder = request(path, authenticated);
        if (payload == null) {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            builder.header("Content-Type", "application/json; charset=utf-8")
                    .method(method, HttpRequest.BodyPublishers.ofString(
                            Json.write(payload), StandardCharsets.UTF_8));
        }
        return send(builder.build());
    }

    private Map<String, Object> send(HttpRequest request)
            throws IOException, InterruptedException, ApiException {
        HttpResponse<String> response = client.send(request,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        Map<String, Object> json;
        try {
            // The catch below relies on Json.parseObject reporting unparsable text with
            // IllegalArgumentException.
            json = Json.parseObject(response.body());
        } catch (IllegalArgumentException exception) {
            // An unreadable body is fatal only on success. On an error status it becomes an empty
            // map, so the status check below still raises the error.
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                throw new ApiException("Voxel services returned an unreadable response.",
                        response.statusCode());
            }
            json = Map.of();
        }

        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            String message = Models.text(json, "message");
            // When the extracted message is blank, a status of 502 gives "Voxel services returned
            // HTTP 502.".
            if (message.isBlank()) {
                message = "Voxel services returned HTTP " + response.statusCode() + '.';
            }
            throw new ApiException(message, response.statusCode());
        }
        return json;
    }

    private HttpRequest.Builder request(String path, boolean authenticated) throws ApiException {
        // The path is resolved against baseAddress. A base ending in /api/ gives
        // /api/auth/login.php, while a base ending in /api gives /auth/login.php.
        HttpRequest.Builder builder = HttpRequest.newBuilder(baseAddress.resolve(path))
                .timeout(Duration.ofSeconds(60))
                .header("Accept", "application/json")
                .header("User-Agent", "VoxelJavaLauncher/1.0");
        if (authenticated) {
            requireAuthentication();
            String authorization = "Bearer " + accessToken;
            // Autentiquem totes les formes acceptades pels endpoints PHP compartits.
            builder.header("Authorization", authorization)
                    .header("X-Voxel-Authorization", authorization)
                    .header("X-Voxel-Session", accessToken)
                    .header("Cookie", "voxel_launcher_session=" + accessToken);
        }
        return builder;
    }

    private void requireAuthentication() throws ApiException {
        // Null and blank both count as signed out; the thrown 401 needs no network round trip.
        if (accessToken == null || accessToken.isBlank()) {
            throw new ApiException("Please sign in again.", 401);
        }
    }

    private static String safeFilename(Path path) {
        // Only the last path element is used. Quotes and line breaks are removed so the name
        // cannot close the quoted filename or start a new header line in the multipart part.
        return path.getFileName().toString()
                .replace("\"", "")
                .replace("\r", "")
                .replace("\n", "");
    }

    /**
     * Tries COMPUTERNAME, then HOSTNAME, then a lookup of the local host name. If the lookup
     * throws UnknownHostException, which is an IOException, the os.name property is used, or
     * "Computer" when that is absent.
     */
    private static String deviceName() {
        String computerName = System.getenv("COMPUTERNAME");
        if (computerName == null || computerName.isBlank()) {
            computerName = System.getenv("HOSTNAME");
        }
        if (computerName != null && !computerName.isBlank()) {
            return computerName;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException exception) {
            return System.getProperty("os.name", "Computer");
        }
    }

    @Override
    public void close() {
        // Res a alliberar: les sol·licituds queden acotades per timeout.
    }
}
