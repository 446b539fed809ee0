/*
 * Stand-in for the app's backend, which can't be had here: the state of the server (users and
 * their login codes and tokens, sites as trees of Page rows with their saved batches, publish
 * addresses, form posts, plans) and the work of every endpoint. Kept in memory per server object.
 * Replies are the exact text tokens or JSON the app compares and parses (see /work/shared/API.md).
 */
package com.solnetix.backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BackendStore {

    /** System property naming the template data file; the default is relative to the project folder. */
    static final String TEMPLATES_PROPERTY = "backend.templates";
    static final String TEMPLATES_DEFAULT = "stubs/com/solnetix/backend/templates.json";

    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final int CODE_MAX_ATTEMPTS = 5;

    /** Refused by the caller with HTTP 403 (the client reads it as permission_denied). */
    static class DeniedException extends Exception {
    }

    /** Refused by the caller with HTTP 400: a request the app never sends. */
    static class BadRequestException extends Exception {
        BadRequestException(String message) {
            super(message);
        }
    }

    static class User {
        final String id;
        final String email;
        String data = "";
        String plan;
        long planExpiresAt;
        String googlePlan;
        String googlePlanData;

        User(String id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    private static class LoginCode {
        final String code;
        final long createdAt;
        boolean used;
        int attempts;

        LoginCode(String code, long createdAt) {
            this.code = code;
            this.createdAt = createdAt;
        }
    }

    /** One Page row, with the fields of API.md section 2. */
    private static class Row {
        String pageId;
        long createDate;
        long timestamp;
        String type;
        String parent;
        double order;
        int visibility;
        String data;
        String ref;
        String state;

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("page_id", pageId);
            json.put("create_date", createDate);
            json.put("timestamp", timestamp);
            json.put("type", type);
            json.put("parent", parent);
            json.put("order", order);
            json.put("visibility", visibility);
            json.put("data", data);
            json.put("ref", ref);
            json.put("state", state);
            return json;
        }

        /** The node form of templates: no ids, children go under "items". */
        JSONObject toNode() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("state", state);
            json.put("ref", ref);
            json.put("order", order);
            json.put("visibility", visibility);
            json.put("data", data);
            return json;
        }
    }

    private static class Publish {
        final String id;
        final String type;
        String ref;
        String state;

        Publish(String id, String type, String ref, String state) {
            this.id = id;
            this.type = type;
            this.ref = ref;
            this.state = state;
        }
    }

    private static class App {
        final String id;
        /** Id of the owning user; null for the template apps loaded at start-up. */
        final String ownerId;
        final LinkedHashMap<String, Row> rows = new LinkedHashMap<>();
        final List<JSONObject> batches = new ArrayList<>();
        final LinkedHashMap<String, Publish> publish = new LinkedHashMap<>();
        long timestamp;
        long publishTimestamp;
        boolean deleted;
        String templateColor;

        App(String id, String ownerId) {
            this.id = id;
            this.ownerId = ownerId;
        }
    }

    private static class Post {
        final String id;
        final String appId;
        final long timestamp;
        final String data;

        Post(String id, String appId, long timestamp, String data) {
            this.id = id;
            this.appId = appId;
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, LoginCode> codes = new HashMap<>();
    private final LinkedHashMap<String, App> apps = new LinkedHashMap<>();
    private final Map<String, App> templates = new HashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final Map<String, byte[]> previews = new HashMap<>();
    private long lastTimestamp;
    final String templatesSource;

    BackendStore() throws IOException {
        templatesSource = loadTemplates();
    }

    private synchronized long nextTimestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String normalizeEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private User userFor(String email) {
        User user = usersByEmail.get(email);
        if (user == null) {
            user = new User(UUID.randomUUID().toString(), email);
            usersByEmail.put(email, user);
        }
        return user;
    }

    // ---- users ----

    synchronized String emailSign(String email) {
        email = normalizeEmail(email);
        int at = email.indexOf('@');
        if (at <= 0 || at == email.length() - 1 || email.indexOf('@', at + 1) >= 0 || email.contains(" ")) {
            return "email_not_valid";
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(email, new LoginCode(code, System.currentTimeMillis()));
        // No mail can be sent from here: the code goes to the console instead.
        System.out.println("[backend] login code for " + email + ": " + code);
        return "OK";
    }

    synchronized String emailCheckUser(String email, String code) throws JSONException {
        email = normalizeEmail(email);
        LoginCode login = codes.get(email);
        if (login == null) {
            return "email_not_found";
        }
        if (login.used || login.attempts >= CODE_MAX_ATTEMPTS
                || System.currentTimeMillis() - login.createdAt > CODE_LIFETIME_MS) {
            return "email_code_expired";
        }
        if (code == null || !login.code.equals(code.trim())) {
            login.attempts++;
            return "email_code_not_valid";
        }
        login.used = true;
        User user = userFor(email);
        String token = newToken();
        usersByToken.put(token, user);
        JSONObject json = new JSONObject();
        json.put("user_id", user.id);
        json.put("data", user.data);
        json.put("access_token", token);
        return json.toString();
    }

    synchronized User userByToken(String token) {
        return token == null ? null : usersByToken.get(token);
    }

    synchronized String lastCode(String email) {
        LoginCode login = codes.get(normalizeEmail(email));
        return login == null ? null : login.code;
    }

    synchronized String updateUserData(User user, String body) throws BadRequestException {
        try {
            user.data = new JSONObject(body).toString();
        } catch (JSONException e) {
            throw new BadRequestException("user data is not a JSON object");
        }
        return "ok";
    }

    // ---- apps ----

    /** The app when the user owns it; null when no such app is stored. Others' apps are refused. */
    private App ownedApp(User user, String appId) throws DeniedException {
        App app = apps.get(appId);
        if (app == null) {
            return null;
        }
        if (app.ownerId == null || !app.ownerId.equals(user.id)) {
            throw new DeniedException();
        }
        return app;
    }

    /** An app of the user that is stored and not deleted, else refused. */
    private App liveApp(User user, String appId) throws DeniedException {
        App app = ownedApp(user, appId);
        if (app == null || app.deleted) {
            throw new DeniedException();
        }
        return app;
    }

    synchronized String getAppsUser(User user) throws JSONException {
        JSONArray live = new JSONArray();
        JSONArray deleted = new JSONArray();
        for (App app : apps.values()) {
            Row appRow = app.rows.get(app.id);
            if (user.id.equals(app.ownerId) && appRow != null) {
                (app.deleted ? deleted : live).put(appRow.toJson());
            }
        }
        // Live apps come first: the first one becomes the current app on a new device.
        for (int i = 0; i < deleted.length(); i++) {
            live.put(deleted.get(i));
        }
        return live.toString();
    }

    synchronized String getInitialLoad(User user, String appId) throws DeniedException, JSONException {
        App app = ownedApp(user, appId);
        if (app == null || app.deleted) {
            return "page_not_found";
        }
        JSONArray rows = new JSONArray();
        for (Row row : app.rows.values()) {
            rows.put(row.toJson());
        }
        return rows.toString();
    }

    synchronized String checkUpdates(User user, String appId, long timestamp) throws DeniedException {
        App app = ownedApp(user, appId);
        if (app == null) {
            return "page_not_found";
        }
        if (app.deleted) {
            return "app_deleted";
        }
        return app.timestamp > timestamp ? "app_altered" : "app_not_altered";
    }

    synchronized String getUpdates(User user, String appId, long timestamp) throws DeniedException {
        App app = ownedApp(user, appId);
        if (app == null || app.deleted) {
            return "page_not_found";
        }
        JSONArray batches = new JSONArray();
        for (JSONObject batch : app.batches) {
            if (batch.optLong("timestamp") > timestamp) {
                batches.put(batch);
            }
        }
        return batches.length() == 0 ? "page_not_altered" : batches.toString();
    }

    private static Row rowFromAction(JSONObject action, String pageId) {
        Row row = new Row();
        row.pageId = pageId;
        row.createDate = action.optLong("create_date", 0);
        row.type = action.optString("type", "");
        row.parent = action.optString("parent", "");
        row.order = action.optDouble("order", 0);
        if (Double.isNaN(row.order) || Double.isInfinite(row.order)) {
            row.order = 0;
        }
        row.visibility = action.optInt("visibility", 0);
        row.data = action.optString("data", "");
        row.ref = action.optString("ref", "");
        row.state = action.optString("state", "");
        return row;
    }

    /**
     * Applies the actions of one sync to the app's rows under one new timestamp and records them
     * as a batch for get_updates. The first user to save an app owns it.
     */
    synchronized String syncSave(User user, String appId, String body) throws DeniedException, BadRequestException,
            JSONException {
        JSONArray actions;
        try {
            actions = new JSONArray(body == null ? "" : body.trim());
        } catch (JSONException e) {
            throw new BadRequestException("actions are not a JSON array");
        }

        List<String> kinds = new ArrayList<>();
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null || action.optString("page_id", "").isEmpty()) {
                throw new BadRequestException("action " + i + " has no page_id");
            }
            String kind = action.optString("action", "SAVE");
            if (!kind.equals("SAVE") && !kind.equals("DELETE") && !kind.equals("UPDATE_TIMESTAMP")) {
                throw new BadRequestException("unknown action " + kind);
            }
            kinds.add(kind);
            objects.add(action);
        }

        App app = ownedApp(user, appId);
        if (objects.isEmpty()) {
            // Nothing changes, so the app keeps its timestamp (a new one would report it altered).
            long timestamp = app != null ? app.timestamp : nextTimestamp();
            return new JSONObject().put("res", "ok").put("timestamp", timestamp).toString();
        }
        if (app == null) {
            app = new App(appId, user.id);
            apps.put(appId, app);
        }
        if (app.deleted) {
            // Saving a deleted app again stores it anew.
            app.deleted = false;
            Row appRow = app.rows.get(appId);
            if (appRow != null && appRow.state.equals("DELETED")) {
                appRow.state = "";
            }
        }

        long timestamp = nextTimestamp();
        JSONArray recorded = new JSONArray();
        boolean appRowTouched = false;
        for (int i = 0; i < objects.size(); i++) {
            JSONObject action = objects.get(i);
            String kind = kinds.get(i);
            String pageId = action.getString("page_id");
            appRowTouched |= pageId.equals(appId);
            JSONObject entry = new JSONObject().put("action", kind).put("page_id", pageId);
            if (kind.equals("SAVE")) {
                Row row = rowFromAction(action, pageId);
                row.timestamp = timestamp;
                app.rows.put(pageId, row);
                JSONObject json = row.toJson();
                for (String key : new String[] { "create_date", "type", "parent", "order", "visibility", "data",
                        "ref", "state" }) {
                    entry.put(key, json.get(key));
                }
            } else if (kind.equals("DELETE")) {
                app.rows.remove(pageId);
            } else {
                Row row = app.rows.get(pageId);
                if (row != null) {
                    row.timestamp = timestamp;
                }
            }
            recorded.put(entry);
        }
        // The APP row carries the app's timestamp; other devices need it in the batch too.
        Row appRow = app.rows.get(appId);
        if (appRow != null) {
            appRow.timestamp = timestamp;
            if (!appRowTouched) {
                recorded.put(new JSONObject().put("action", "UPDATE_TIMESTAMP").put("page_id", appId));
            }
        }
        app.batches.add(new JSONObject().put("timestamp", timestamp).put("actions", recorded));
        app.timestamp = timestamp;
        return new JSONObject().put("res", "ok").put("timestamp", timestamp).toString();
    }

    /** Unpublishes: the server copy, its aliases and domains go; a marker answers app_deleted. */
    synchronized String deleteApp(User user, String appId) throws DeniedException {
        App app = ownedApp(user, appId);
        if (app == null) {
            throw new DeniedException();
        }
        if (app.deleted) {
            return "ok";
        }
        Row appRow = app.rows.get(appId);
        app.rows.clear();
        app.batches.clear();
        app.publish.clear();
        long timestamp = nextTimestamp();
        if (appRow != null) {
            appRow.state = "DELETED";
            appRow.timestamp = timestamp;
            app.rows.put(appId, appRow);
        }
        app.deleted = true;
        app.timestamp = timestamp;
        app.publishTimestamp = timestamp;
        return "ok";
    }

    // ---- templates ----

    private static String aliasOfRef(String ref) {
        String[] parts = ref.split(":", 3);
        return parts.length == 3 ? parts[2] : "";
    }

    private static List<Row> children(App app, String parentId) {
        List<Row> list = new ArrayList<>();
        for (Row row : app.rows.values()) {
            if (row.parent.equals(parentId) && !row.pageId.equals(parentId) && !row.state.equals("DELETED")) {
                list.add(row);
            }
        }
        list.sort(Comparator.comparingDouble(row -> row.order));
        return list;
    }

    /**
     * The rows under parentId, children under "items". Templates send them as nodes without ids;
     * the section-template feed sends them whole (withIds), since the app's preview
     * (PagePreviewFragment) reads each child's page_id, create_date and timestamp.
     */
    private static JSONArray nodes(App app, String parentId, boolean withIds) throws JSONException {
        JSONArray array = new JSONArray();
        for (Row row : children(app, parentId)) {
            JSONObject node = withIds ? row.toJson() : row.toNode();
            JSONArray items = nodes(app, row.pageId, withIds);
            if (items.length() > 0) {
                node.put("items", items);
            }
            array.put(node);
        }
        return array;
    }

    private static long subtreeTimestamp(App app, Row row) {
        long timestamp = row.timestamp;
        for (Row child : children(app, row.pageId)) {
            timestamp = Math.max(timestamp, subtreeTimestamp(app, child));
        }
        return timestamp;
    }

    synchronized String getAppTemplate(String alias) throws JSONException {
        App app = templates.get(alias);
        if (app == null) {
            return findPublish("PUBLISH_ALIAS", "ALIAS:" + alias) != null ? "app_not_template" : "page_not_found";
        }
        Row appRow = app.rows.get(app.id);
        JSONObject json = new JSONObject();
        json.put("data", appRow.data);
        json.put("items", nodes(app, app.id, false));
        return json.toString();
    }

    /** A page of a template app by its alias, with each of its items and their nested children. */
    synchronized String getPageAlias(String pageType, String appId, String pageAlias, long timestamp)
            throws JSONException {
        App app = apps.get(appId);
        if (app == null || app.ownerId != null) {
            return "page_not_found";
        }
        Row page = null;
        for (Row row : app.rows.values()) {
            if (row.type.equals(pageType) && !row.state.equals("DELETED") && aliasOfRef(row.ref).equals(pageAlias)) {
                page = row;
                break;
            }
        }
        if (page == null) {
            return "page_not_found";
        }
        long pageTimestamp = subtreeTimestamp(app, page);
        if (timestamp >= pageTimestamp) {
            return "page_not_altered";
        }
        JSONArray items = new JSONArray();
        for (Row row : children(app, page.pageId)) {
            JSONObject item = row.toJson();
            item.put("items", nodes(app, row.pageId, true));
            items.put(item);
        }
        JSONObject pageJson = page.toJson();
        pageJson.put("timestamp", pageTimestamp);
        return new JSONObject().put("page", pageJson).put("items", items).toString();
    }

    /** A plain PNG in the template's colour, made once; null for an unknown template. */
    synchronized byte[] templatePreview(String name) throws IOException {
        App app = templates.get(name);
        if (app == null) {
            return null;
        }
        byte[] png = previews.get(name);
        if (png == null) {
            int rgb;
            try {
                rgb = Integer.parseInt(app.templateColor.replace("#", ""), 16);
            } catch (RuntimeException e) {
                rgb = name.hashCode() & 0xffffff;
            }
            BufferedImage image = new BufferedImage(240, 400, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
            previews.put(name, png);
        }
        return png;
    }

    private String loadTemplates() throws IOException {
        String text;
        String source;
        String configured = System.getProperty(TEMPLATES_PROPERTY);
        Path path = Paths.get(configured != null ? configured : TEMPLATES_DEFAULT);
        if (configured != null || Files.isRegularFile(path)) {
            text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            source = path.toAbsolutePath().toString();
        } else {
            try (InputStream in = BackendStore.class.getResourceAsStream("templates.json")) {
                if (in == null) {
                    throw new IOException("templates.json not found: set -D" + TEMPLATES_PROPERTY
                            + "=<file>, run from the project folder or put it on the class path");
                }
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                source = "class path " + BackendStore.class.getResource("templates.json");
            }
        }
        try {
            JSONArray list = new JSONObject(text).getJSONArray("apps");
            long timestamp = nextTimestamp();
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                App app = new App(json.getString("app_id"), null);
                app.templateColor = json.optString("color", "");
                Row appRow = new Row();
                appRow.pageId = app.id;
                appRow.type = "APP";
                appRow.parent = "";
                appRow.visibility = 4;
                appRow.data = dataText(json.opt("data"));
                appRow.ref = "";
                appRow.state = "";
                appRow.timestamp = timestamp;
                app.rows.put(app.id, appRow);
                addTemplateRows(app, app.id, json.optJSONArray("items"), timestamp);
                app.timestamp = timestamp;
                apps.put(app.id, app);
                String alias = json.optString("alias", "");
                if (!alias.isEmpty()) {
                    templates.put(alias, app);
                }
            }
        } catch (JSONException e) {
            throw new IOException("bad template data in " + source + ": " + e.getMessage(), e);
        }
        return source;
    }

    private static String dataText(Object data) {
        if (data == null || data == JSONObject.NULL) {
            return "";
        }
        return data.toString();
    }

    /** Flattens the nested items of the data file into rows with ids "<app id>-<n>". */
    private static void addTemplateRows(App app, String parentId, JSONArray items, long timestamp)
            throws JSONException {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONArray children = item.optJSONArray("items");
            Row row = new Row();
            row.pageId = app.id + "-" + app.rows.size();
            row.type = item.getString("type");
            row.parent = parentId;
            row.order = item.optDouble("order", i);
            row.visibility = item.optInt("visibility", children != null && children.length() > 0 ? 4 : 0);
            row.data = dataText(item.opt("data"));
            row.ref = item.optString("ref", "");
            row.state = item.optString("state", "");
            row.timestamp = timestamp;
            app.rows.put(row.pageId, row);
            addTemplateRows(app, row.pageId, children, timestamp);
        }
    }

    // ---- publish addresses ----

    private Publish findPublish(String type, String ref) {
        for (App app : apps.values()) {
            for (Publish entry : app.publish.values()) {
                if (entry.type.equals(type) && entry.ref.equals(ref)) {
                    return entry;
                }
            }
        }
        return null;
    }

    synchronized String getListPublish(User user, String appId, long timestamp) throws DeniedException,
            JSONException {
        App app = ownedApp(user, appId);
        if (app == null) {
            throw new DeniedException();
        }
        if (app.publish.isEmpty()) {
            // A list emptied since the app's copy was fetched is sent so that the copy is cleared.
            if (timestamp > 0 && app.publishTimestamp > timestamp) {
                return new JSONObject().put("timestamp", app.publishTimestamp).put("items", new JSONArray()).toString();
            }
            return "list_empty";
        }
        if (timestamp >= app.publishTimestamp) {
            return "list_not_altered";
        }
        JSONArray items = new JSONArray();
        for (Publish entry : app.publish.values()) {
            items.put(new JSONObject().put("publish_id", entry.id).put("type", entry.type)
                    .put("ref", entry.ref).put("state", entry.state));
        }
        return new JSONObject().put("timestamp", app.publishTimestamp).put("items", items).toString();
    }

    synchronized String savePublishAlias(User user, String appId, String alias) throws DeniedException {
        App app = liveApp(user, appId);
        if (alias == null || alias.length() < 4 || alias.length() > 120 || !alias.matches("[a-z0-9._-]+")
                || alias.equals("api")) {
            return "alias_not_valid";
        }
        String ref = "ALIAS:" + alias;
        Publish current = null;
        for (Publish entry : app.publish.values()) {
            if (entry.type.equals("PUBLISH_ALIAS")) {
                current = entry;
            }
        }
        if (current != null && current.ref.equals(ref)) {
            return "alias_not_changed";
        }
        if (templates.containsKey(alias) || findPublish("PUBLISH_ALIAS", ref) != null) {
            return "alias_already_used";
        }
        if (current == null) {
            current = new Publish(UUID.randomUUID().toString(), "PUBLISH_ALIAS", ref, "OK");
            app.publish.put(current.id, current);
        } else {
            current.ref = ref;
        }
        app.publishTimestamp = nextTimestamp();
        return "ok";
    }

    synchronized String addPublishDomain(User user, String appId, String domain) throws DeniedException {
        App app = liveApp(user, appId);
        domain = domain == null ? "" : domain.trim().toLowerCase(Locale.ROOT);
        if (domain.length() > 253
                || !domain.matches("([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")) {
            return "domain_not_valid";
        }
        String ref = "DOMAIN:" + domain;
        if (findPublish("PUBLISH_DOMAIN", ref) != null) {
            return "domain_already_added";
        }
        Publish entry = new Publish(UUID.randomUUID().toString(), "PUBLISH_DOMAIN", ref, "SETUP_PENDING");
        app.publish.put(entry.id, entry);
        app.publishTimestamp = nextTimestamp();
        return "ok";
    }

    private static Publish domainEntry(App app, String publishId) {
        Publish entry = publishId == null ? null : app.publish.get(publishId);
        return entry != null && entry.type.equals("PUBLISH_DOMAIN") ? entry : null;
    }

    synchronized String deletePublishDomain(User user, String appId, String publishId) throws DeniedException {
        App app = liveApp(user, appId);
        Publish entry = domainEntry(app, publishId);
        if (entry == null) {
            return "publish_not_found";
        }
        app.publish.remove(entry.id);
        app.publishTimestamp = nextTimestamp();
        return "ok";
    }

    /** Each verification moves a domain one step on: SETUP_PENDING, OK_SSL_PENDING, OK. */
    synchronized String publishDomainVerify(User user, String appId, String publishId) throws DeniedException {
        App app = liveApp(user, appId);
        Publish entry = domainEntry(app, publishId);
        if (entry == null) {
            return "publish_not_found";
        }
        entry.state = entry.state.equals("SETUP_PENDING") ? "OK_SSL_PENDING" : "OK";
        app.publishTimestamp = nextTimestamp();
        return "ok";
    }

    // ---- forms ----

    synchronized String formPost(String formId, String values) throws JSONException {
        App owner = null;
        Row form = null;
        for (App app : apps.values()) {
            Row row = app.rows.get(formId);
            if (app.ownerId != null && !app.deleted && row != null && row.type.equals("FORM")
                    && !row.state.equals("DELETED")) {
                owner = app;
                form = row;
                break;
            }
        }
        if (owner == null) {
            return "form_not_found";
        }
        JSONArray fields;
        try {
            fields = new JSONArray(values == null ? "" : values);
        } catch (JSONException e) {
            return "values_not_valid";
        }
        String name = "";
        String longText = "";
        StringBuilder summary = new StringBuilder();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field == null) {
                continue;
            }
            String type = field.optString("type");
            String value = field.optString("value");
            if (name.isEmpty() && type.equals("FORM_NAME")) {
                name = value;
            }
            if (longText.isEmpty() && type.equals("FORM_TEXTLONG")) {
                longText = value;
            }
            if (!value.isEmpty()) {
                summary.append(summary.length() > 0 ? "\n" : "").append(field.optString("label")).append(": ").append(value);
            }
        }
        JSONObject formData;
        try {
            formData = new JSONObject(form.data);
        } catch (JSONException e) {
            formData = new JSONObject();
        }
        JSONObject data = new JSONObject();
        data.put("form_name", formData.optString("name"));
        data.put("name", name);
        data.put("body", longText.isEmpty() ? summary.toString() : longText);
        data.put("values", fields.toString());
        posts.add(new Post(UUID.randomUUID().toString(), owner.id, nextTimestamp(), data.toString()));
        return "OK";
    }

    synchronized String getAppPosts(User user, String appId, long timestamp) throws DeniedException,
            JSONException {
        App app = ownedApp(user, appId);
        if (app == null) {
            throw new DeniedException();
        }
        JSONArray list = new JSONArray();
        for (Post post : posts) {
            if (post.appId.equals(appId) && post.timestamp > timestamp) {
                list.put(new JSONObject().put("page_id", post.id).put("timestamp", post.timestamp).put("data", post.data));
            }
        }
        return list.toString();
    }

    // ---- billing ----

    synchronized void setPlan(String email, String plan, int secsToExpire) {
        User user = userFor(normalizeEmail(email));
        user.plan = plan;
        user.planExpiresAt = System.currentTimeMillis() + secsToExpire * 1000L;
    }

    private static int secsLeft(User user) {
        long left = (user.planExpiresAt - System.currentTimeMillis() + 999) / 1000;
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, left));
    }

    /** Only a plan set on the server object counts; a purchase the app reports is not checked here. */
    synchronized String canPublishBilling(User user, String appId) throws DeniedException, JSONException {
        ownedApp(user, appId);
        JSONObject json = new JSONObject();
        if (user.plan == null) {
            return json.put("res", "false_no_plan").toString();
        }
        int secs = secsLeft(user);
        json.put("res", secs > 0 ? "true" : "false_expired");
        json.put("plan", user.plan);
        json.put("secs_to_expire", secs);
        return json.toString();
    }

    synchronized String getBillingInfo(User user) throws JSONException {
        if (user.plan == null) {
            return "no_plan";
        }
        int published = 0;
        for (App app : apps.values()) {
            if (user.id.equals(app.ownerId) && !app.deleted && !app.publish.isEmpty()) {
                published++;
            }
        }
        // Sites the plan allows: the number after "w" in names such as v4.w10.y, else one.
        int quantity = 1;
        Matcher m = Pattern.compile("(?:^|[._])w(\\d+)").matcher(user.plan);
        if (m.find()) {
            quantity = Integer.parseInt(m.group(1));
        }
        int secs = secsLeft(user);
        JSONObject json = new JSONObject();
        json.put("plan", user.plan);
        json.put("type", "internal");
        json.put("is_expired", secs <= 0);
        json.put("secs_to_expire", secs);
        json.put("qtd_plan", quantity);
        json.put("published", published);
        return json.toString();
    }

    synchronized String setPlanGoogle(User user, String plan, String planData) {
        user.googlePlan = plan;
        user.googlePlanData = planData;
        return "ok";
    }

    synchronized String removePlan(User user) {
        user.googlePlan = null;
        user.googlePlanData = null;
        return "ok";
    }
}
