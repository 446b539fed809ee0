/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server (JDK
 * com.sun.net.httpserver) answering /api/<endpoint> for the 23 endpoints the app calls and
 * /templates/<name>.png for the template previews. The work is done by BackendStore; every other
 * request goes to the S3 and Cognito stand-in, AwsStandIn.
 * Run: java -cp <classes>:<android-all jar for org.json> com.solnetix.backend.BackendServer [port]
 */
package com.solnetix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class BackendServer {

    /** R.integer.SERVER_PORT */
    public static final int DEFAULT_PORT = 8765;

    private static final int MAX_BODY = 8 * 1024 * 1024;

    /** Endpoints answered over GET. */
    private static final String[] GET_ENDPOINTS = { "get_apps_user", "get_initial_load", "check_updates",
            "get_updates", "get_app_template", "get_page_alias", "can_publish_billing", "get_list_publish",
            "get_app_posts", "get_billing_info" };

    /** Endpoints answered over POST. */
    private static final String[] POST_ENDPOINTS = { "email_sign", "email_check_user", "update_user_data",
            "sync_save", "delete_app", "save_publish_alias", "add_publish_domain", "delete_publish_domain",
            "publish_domain_verify", "form_post", "set_plan_google", "remove_plan" };

    /** Endpoints that need no X-AuthToken. */
    private static final String[] OPEN_ENDPOINTS = { "email_sign", "email_check_user", "get_app_template",
            "get_page_alias", "service_status", "form_post" };

    private final HttpServer server;
    private final ExecutorService executor;
    private final BackendStore store;
    private final AwsStandIn aws = new AwsStandIn();

    private BackendServer(int port) throws IOException {
        store = new BackendStore();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server with its own empty state; port 0 picks any free port. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last login code made for the e-mail (null if none): email_sign only prints it. */
    public String lastCode(String email) {
        return store.lastCode(email);
    }

    /** Gives the user of this e-mail a plan that expires in secsToExpire seconds; a null plan removes it. */
    public void setPlan(String email, String plan, int secsToExpire) {
        store.setPlan(email, plan, secsToExpire);
    }

    /** The object the S3 stand-in holds under bucket and key, or null. */
    public AwsStandIn.StoredObject s3Object(String bucket, String key) {
        return aws.object(bucket, key);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer backend = start(port);
        System.out.println("Backend stand-in listening on http://localhost:" + backend.getPort() + "/api/");
        System.out.println("Templates from " + backend.store.templatesSource);
        System.out.println("S3 and Cognito stand-in on http://localhost:" + backend.getPort() + "/");
    }

    private static boolean contains(String[] names, String name) {
        for (String n : names) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                if (out.size() > MAX_BODY) {
                    return null;
                }
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        String type = text.startsWith("{") || text.startsWith("[") ? "application/json" : "text/plain";
        send(exchange, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static long longParam(Map<String, String> params, String name) throws BackendStore.BadRequestException {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new BackendStore.BadRequestException(name + " is not a number");
        }
    }

    private static String param(Map<String, String> params, String name) throws BackendStore.BadRequestException {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new BackendStore.BadRequestException(name + " is missing");
        }
        return value;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path == null) {
                path = "";
            }
            if (path.startsWith("/templates/")) {
                String name = path.substring("/templates/".length());
                if (name.endsWith(".png")) {
                    name = name.substring(0, name.length() - 4);
                }
                byte[] png = store.templatePreview(name);
                if (png == null) {
                    sendText(exchange, 404, "not_found");
                } else {
                    send(exchange, 200, "image/png", png);
                }
            } else if (path.startsWith("/api/")) {
                handleApi(exchange, path.substring("/api/".length()));
            } else {
                aws.handle(exchange);
            }
        } catch (BackendStore.DeniedException e) {
            sendText(exchange, 403, "permission_denied");
        } catch (BackendStore.BadRequestException e) {
            sendText(exchange, 400, "bad_request: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            sendText(exchange, 500, "server_error");
        } finally {
            exchange.close();
        }
    }

    private void handleApi(HttpExchange exchange, String endpoint) throws Exception {
        String method = exchange.getRequestMethod();
        if (endpoint.equals("service_status")) {
            // Answers on every host name, which is what a customer's domain check needs.
            sendText(exchange, 200, "ok");
            return;
        }
        boolean post = contains(POST_ENDPOINTS, endpoint);
        if (!post && !contains(GET_ENDPOINTS, endpoint)) {
            sendText(exchange, 404, "not_found");
            return;
        }
        if (!method.equals(post ? "POST" : "GET")) {
            sendText(exchange, 405, "method_not_allowed");
            return;
        }
        String body = post ? readBody(exchange) : "";
        if (body == null) {
            sendText(exchange, 413, "body_too_large");
            return;
        }
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        BackendStore.User user = null;
        if (!contains(OPEN_ENDPOINTS, endpoint)) {
            user = store.userByToken(exchange.getRequestHeaders().getFirst("X-AuthToken"));
            if (user == null) {
                throw new BackendStore.DeniedException();
            }
        }
        sendText(exchange, 200, answer(endpoint, params, body, user));
    }

    private String answer(String endpoint, Map<String, String> params, String body, BackendStore.User user)
            throws BackendStore.DeniedException, BackendStore.BadRequestException, JSONException, IOException {
        switch (endpoint) {
            case "email_sign":
                return store.emailSign(param(params, "email"));
            case "email_check_user":
                return store.emailCheckUser(param(params, "email"), param(params, "code"));
            case "update_user_data":
                return store.updateUserData(user, body);
            case "get_apps_user":
                return store.getAppsUser(user);
            case "get_initial_load":
                return store.getInitialLoad(user, param(params, "app_id"));
            case "check_updates":
                return store.checkUpdates(user, param(params, "app_id"), longParam(params, "timestamp"));
            case "get_updates":
                return store.getUpdates(user, param(params, "app_id"), longParam(params, "timestamp"));
            case "get_app_template":
                return store.getAppTemplate(param(params, "app_alias"));
            case "get_page_alias":
                String pageType = params.get("page_type");
                return store.getPageAlias(pageType == null || pageType.isEmpty() ? "PAGE" : pageType,
                        param(params, "app_id"), param(params, "page_alias"), longParam(params, "timestamp"));
            case "can_publish_billing":
                return store.canPublishBilling(user, param(params, "app_id"));
            case "sync_save":
                return store.syncSave(user, param(params, "app_id"), body);
            case "delete_app":
                return store.deleteApp(user, param(params, "app_id"));
            case "get_list_publish":
                return store.getListPublish(user, param(params, "app_id"), longParam(params, "timestamp"));
            case "save_publish_alias":
                return store.savePublishAlias(user, param(params, "app_id"), params.get("alias"));
            case "add_publish_domain":
                return store.addPublishDomain(user, param(params, "app_id"), params.get("domain"));
            case "delete_publish_domain":
                return store.deletePublishDomain(user, param(params, "app_id"), params.get("publish_id"));
            case "publish_domain_verify":
                return store.publishDomainVerify(user, param(params, "app_id"), params.get("publish_id"));
            case "form_post":
                return store.formPost(param(params, "form_id"), params.get("values"));
            case "get_app_posts":
                return store.getAppPosts(user, param(params, "app_id"), longParam(params, "timestamp"));
            case "get_billing_info":
                return store.getBillingInfo(user);
            case "set_plan_google":
                return store.setPlanGoogle(user, param(params, "plan"), params.get("plan_data"));
            case "remove_plan":
                return store.removePlan(user);
            default:
                throw new BackendStore.BadRequestException("unknown endpoint " + endpoint);
        }
    }
}
