/*
 * Stand-in for Amazon S3 and the Amazon Cognito identity pool, which can't be reached from these
 * machines: only what the AWS SDK's calls of lib/S3Uploader need, served by BackendServer on its
 * port (the app's R.string.AWS_ENDPOINT points the SDK's clients at it).
 * S3, path-style (/<bucket>/<key>): PUT stores an object's bytes (aws-chunked bodies decoded) and
 * the headers the app sets, GET and HEAD give them back, HEAD of a bucket answers its region; an
 * unknown key gets S3's NoSuchKey answer.
 * Cognito (a sign-in service, so a plain stand-in): GetId hands out an identity id for the pool id
 * the app sends, GetCredentialsForIdentity temporary credentials for an identity it handed out.
 */
package com.solnetix.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AwsStandIn {

    /** Headers of a PUT that S3 keeps with the object and sends back on GET. */
    private static final String[] KEPT_HEADERS = { "Content-Type", "Cache-Control" };

    private static final String REGION = "us-east-1";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** An S3 object: its bytes and the headers stored with it. */
    public static final class StoredObject {
        public final byte[] bytes;
        public final Map<String, String> headers;
        final String etag;
        final String lastModified;

        StoredObject(byte[] bytes, Map<String, String> headers) {
            this.bytes = bytes;
            this.headers = headers;
            this.etag = "\"" + md5Hex(bytes) + "\"";
            this.lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        }
    }

    /** Objects by "bucket/key". */
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    /** Identity pool of each identity id handed out. */
    private final Map<String, String> identities = new ConcurrentHashMap<>();

    /** The object stored under bucket and key, or null. */
    public StoredObject object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (target != null) {
            cognito(exchange, target.substring(target.indexOf('.') + 1), new String(body, StandardCharsets.UTF_8));
        } else {
            s3(exchange, body);
        }
    }

    /**
     * The Authorization header is never read, so any signature or none is accepted, unlike S3,
     * which refuses a request whose signature does not match.
     */
    private void s3(HttpExchange exchange, byte[] body) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        String method = exchange.getRequestMethod();
        if (key.isEmpty()) {
            if (method.equals("HEAD")) {
                // Every bucket name gets 200 and us-east-1, unlike S3, which answers 404 for a
                // bucket that does not exist.
                exchange.getResponseHeaders().set("x-amz-bucket-region", REGION);
                exchange.sendResponseHeaders(200, -1);
            } else {
                // A GET of a bucket is refused here, where S3 would list the bucket's objects.
                s3Error(exchange, 400, "InvalidRequest", "Only objects are served here.", bucket);
            }
            return;
        }
        if (method.equals("PUT")) {
            String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            boolean chunked = (sha != null && sha.startsWith("STREAMING-"))
                    || (encoding != null && encoding.contains("aws-chunked"));
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // Only these two are kept, unlike S3, which also stores headers such as
            // Content-Disposition and x-amz-meta-* ones and returns them on GET.
            for (String name : KEPT_HEADERS) {
                String value = exchange.getRequestHeaders().getFirst(name);
                if (value != null) {
                    headers.put(name, value);
                }
            }
            byte[] bytes;
            try {
                bytes = chunked ? decodeChunks(body) : body;
            } catch (IllegalArgumentException e) {
                s3Error(exchange, 400, "IncompleteBody", e.getMessage(), bucket + "/" + key);
                return;
            }
            StoredObject stored = new StoredObject(bytes, headers);
            objects.put(bucket + "/" + key, stored);
            exchange.getResponseHeaders().set("ETag", stored.etag);
            exchange.sendResponseHeaders(200, -1);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            StoredObject stored = object(bucket, key);
            if (stored == null) {
                if (method.equals("HEAD")) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    s3Error(exchange, 404, "NoSuchKey", "The specified key does not exist.", key);
                }
                return;
            }
            for (Map.Entry<String, String> header : stored.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            exchange.getResponseHeaders().set("ETag", stored.etag);
            exchange.getResponseHeaders().set("Last-Modified", stored.lastModified);
            if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(stored.bytes.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                // The Range header is ignored and the whole object is sent with 200, unlike S3,
                // which answers a range request with 206 and only those bytes.
                BackendServer.send(exchange, 200, stored.headers.getOrDefault("Content-Type", "application/octet-stream"),
                        stored.bytes);
            }
        } else {
            // DELETE also lands here, where S3 would remove the object.
            s3Error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", key);
        }
    }

    /** Decodes an aws-chunked body: "<hex size>;chunk-signature=...\r\n<bytes>\r\n" up to a chunk of size 0. */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            int lineEnd = indexOfCrLf(body, pos);
            if (lineEnd < 0) {
                throw new IllegalArgumentException("The chunked body ends before its last chunk.");
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int semicolon = header.indexOf(';');
            int size;
            try {
                // The chunk signature after the semicolon is dropped unchecked, unlike S3, which
                // verifies each chunk's signature.
                size = Integer.parseInt((semicolon < 0 ? header : header.substring(0, semicolon)).trim(), 16);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad chunk header: " + header);
            }
            pos = lineEnd + 2;
            if (size == 0) {
                return out.toByteArray();
            }
            if (size < 0 || pos + size > body.length) {
                throw new IllegalArgumentException("A chunk is shorter than its size.");
            }
            out.write(body, pos, size);
            pos += size + 2;
        }
    }

    private static int indexOfCrLf(byte[] bytes, int from) {
        for (int i = from; i + 1 < bytes.length; i++) {
            if (bytes[i] == '\r' && bytes[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private void cognito(HttpExchange exchange, String operation, String body) throws IOException {
        try {
            JSONObject request = new JSONObject(body.isEmpty() ? "{}" : body);
            JSONObject answer = new JSONObject();
            if (operation.equals("GetId")) {
                // Any non-empty pool id is accepted, unlike Cognito, which answers
                // ResourceNotFoundException for a pool that does not exist.
                String pool = request.optString("IdentityPoolId", "");
                if (pool.isEmpty()) {
                    cognitoError(exchange, "InvalidParameterException", "IdentityPoolId is missing.");
                    return;
                }
                String region = pool.contains(":") ? pool.substring(0, pool.indexOf(':')) : REGION;
                String identityId = region + ":" + UUID.randomUUID();
                identities.put(identityId, pool);
                answer.put("IdentityId", identityId);
            } else if (operation.equals("GetCredentialsForIdentity")) {
                String identityId = request.optString("IdentityId", "");
                if (!identities.containsKey(identityId)) {
                    cognitoError(exchange, "ResourceNotFoundException", "Identity '" + identityId + "' not found.");
                    return;
                }
                JSONObject credentials = new JSONObject();
                credentials.put("AccessKeyId", "ASIA" + randomHex(8).toUpperCase());
                credentials.put("SecretKey", randomHex(20));
                credentials.put("SessionToken", randomHex(32));
                credentials.put("Expiration", System.currentTimeMillis() / 1000 + 3600);
                answer.put("IdentityId", identityId);
                answer.put("Credentials", credentials);
            } else {
                cognitoError(exchange, "UnknownOperationException", operation + " is not served here.");
                return;
            }
            BackendServer.send(exchange, 200, "application/x-amz-json-1.1", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            cognitoError(exchange, "SerializationException", "The request is not JSON.");
        }
    }

    private static void cognitoError(HttpExchange exchange, String type, String message) throws IOException {
        String json = "{\"__type\":" + JSONObject.quote(type) + ",\"message\":" + JSONObject.quote(message) + "}";
        exchange.getResponseHeaders().set("x-amzn-ErrorType", type);
        BackendServer.send(exchange, 400, "application/x-amz-json-1.1", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void s3Error(HttpExchange exchange, int status, String code, String message, String resource)
            throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><Resource>" + escapeXml(resource) + "</Resource><RequestId>" + randomHex(8)
                + "</RequestId></Error>";
        BackendServer.send(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return BackendStore.hex(random);
    }

    private static String md5Hex(byte[] bytes) {
        try {
            return BackendStore.hex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
