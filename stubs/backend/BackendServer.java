// A stand-in replacing the app's backend server, which can't be had: a small HTTP server with in-memory state loaded from seed.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Answers the calls of the app's three HTTP stacks (form, multipart and raw-JSON POSTs, GETs with
 * unencoded queries, Retrofit calls with a Bearer token) from state held in memory. Start it with
 * {@code main} (prints the base URL) or, in tests, with {@code new BackendServer().start(0)}.
 * Times in the seed are given as minutes from now (keys ending in "Min") and fixed at load.
 */
public class BackendServer {

    private static final String INVALID_GRANT = "{\"error\":\"invalid_grant\"}";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String[] GDPR_TYPES = {"restrictData", "agencyConsent", "dataAccessRequest", "dataRemoval"};
    private static final DateTimeFormatter SPACED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})(?:[ T]+(\\d{2}):(\\d{2})(?::(\\d{2}))?)?");
    /** The job_instance:status pairs that await the worker's answer. */
    private static final String ANSWERABLE = "advert:(NOASWERED|UNCONFIRMED)|offer:NOASWERED|assignment:(UNCONFIRMED|WWAIT)";

    private HttpServer server;
    private String minAppVersion;
    private JsonObject state;
    private long loadTime;
    private int nextId;
    /** One entry per session: {username, access token (null once expired), refresh token}. */
    private final List<String[]> tokens = new ArrayList<>();
    private final Map<String, List<JsonObject>> received = new LinkedHashMap<>();

    public BackendServer() {
        reset();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        backend.setMinAppVersion(System.getProperty("backend.minAppVersion"));
        System.out.println("Backend stand-in listening on " + backend.getBaseUrl());
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free port. */
    public synchronized BackendServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** The base URL for the app's custom_url preference, ending in "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Reloads the seed, with its relative times counted from now, and forgets tokens and received calls. */
    public synchronized void reset() {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json")) {
            if (in == null) throw new IllegalStateException("/backend/seed.json is not on the class path");
            state = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        loadTime = System.currentTimeMillis() / 60000 * 60000;
        toAbsoluteTimes(state);
        long day = 86400000L;
        list("jobs").forEach(j -> defaults(j, "currency", "£", "fee_frequency", "Hourly", "status", "OPEN", "is_read", true,
                "is_aware", true, "created", loadTime - 7 * day, "modified", loadTime - day, "expire", loadTime + 14 * day));
        list("timesheets").forEach(t -> defaults(t, "currency", "£", "editable", "0", "clientApproved", "0",
                "approveBySignature", "0", "approvers", new JsonArray()));
        nextId = 10000;
        tokens.clear();
        received.clear();
    }

    /** The live state (users, agencies, jobs, timesheets, messages, availability, availableNow); tests may read and change it. */
    public synchronized JsonObject getState() {
        return state;
    }

    /**
     * What the app sent that only a server keeps: "checks", "uploads", "radiusAlerts", "reports",
     * "devices", "jobReplies", "newShifts", "replies", "gdprRequests".
     */
    public synchronized List<JsonObject> getReceived(String kind) {
        return new ArrayList<>(received.getOrDefault(kind, List.of()));
    }

    /** Calls whose app-version header is older than this answer OUT_OF_DATE; null turns the gate off. */
    public synchronized void setMinAppVersion(String version) {
        minAppVersion = version;
    }

    /** Makes every access token stale while the refresh tokens stay good, as when tokens expire. */
    public synchronized void expireAccessTokens() {
        tokens.forEach(t -> t[1] = null);
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                body = route(request);
            }
        } catch (Failure f) {
            status = f.status;
            body = f.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            body = error(String.valueOf(e));
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** An answer other than 200; its message is the body. */
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String body) {
            super(body);
            this.status = status;
        }
    }

    private static Failure fail(int status, String message) {
        return new Failure(status, error(message));
    }

    private static String error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return GSON.toJson(o);
    }

    /** One call: its path, the query, form or multipart fields, a JSON body and an uploaded file. */
    private static final class Request {
        final String method, path, appVersion, authorization;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        JsonObject json = new JsonObject();
        byte[] file;
        JsonObject user;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
            appVersion = exchange.getRequestHeaders().getFirst("app-version");
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            addFields(exchange.getRequestURI().getRawQuery());
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(raw, StandardCharsets.UTF_8);
            if (type.startsWith("multipart/")) {
                addParts(new String(raw, StandardCharsets.ISO_8859_1), type.replaceAll(".*boundary=\"?([^\";]*).*", "$1"));
            } else if (text.trim().startsWith("{")) { // raw JSON comes without a JSON content type from ApiRequestTask
                json = JsonParser.parseString(text).getAsJsonObject();
            } else {
                addFields(text);
            }
        }

        /** Form and query fields; values may come unencoded (dates with ':' and spaces). */
        private void addFields(String text) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) add(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }

        /** Multipart body: the file part (a filename in its header) and one part per text field. */
        private void addParts(String body, String boundary) {
            for (String part : body.split(Pattern.quote("--" + boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (split < 0 || !name.find() || name.start() > split) continue;
                String value = part.substring(split + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                if (part.substring(0, split).contains("filename=")) file = value.getBytes(StandardCharsets.ISO_8859_1);
                else add(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return text;
            }
        }

        private void add(String key, String value) {
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }

        /** The first value of a field (query, form, multipart or JSON), or null. */
        String get(String key) {
            if (params.containsKey(key)) return params.get(key).get(0);
            JsonElement value = json.get(key);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        String need(String key) {
            String value = get(key);
            if (value == null || value.isEmpty()) throw fail(400, "Missing parameter: " + key);
            return value;
        }

        List<String> all(String key) {
            return params.getOrDefault(key, List.of()).stream().filter(v -> !v.isEmpty()).collect(Collectors.toList());
        }

        int number(String key, int fallback) {
            String value = get(key);
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value.trim());
        }
    }

    // ---- routing

    private String route(Request r) {
        if (minAppVersion != null && !minAppVersion.isEmpty() && isOlder(r.appVersion, minAppVersion)) {
            throw new Failure(426, "{\"code\":\"OUT_OF_DATE\"}");
        }
        String path = r.path;
        Matcher m;
        // public calls
        switch (path) {
            case "oauth/v2/token": return token(r);
            case "api/mobile/public/registration": return register(r);
            case "api/mobile/public/openings": return hits(page(openings(r, false), r));
        }
        if ((m = Pattern.compile("api/mobile/public/openings/(\\d+)").matcher(path)).matches()) {
            return data(jobView(job(m.group(1), "opening")));
        }
        // calls that need a current access token
        String bearer = r.authorization == null ? "" : r.authorization.replaceFirst("^Bearer ", "");
        String username = tokens.stream().filter(t -> bearer.equals(t[1])).map(t -> t[0]).findFirst().orElse(null);
        if (bearer.isEmpty() || username == null) throw new Failure(401, INVALID_GRANT);
        r.user = list("users").stream().filter(u -> str(u, "username").equals(username)).findFirst().orElseThrow();
        switch (path) {
            case "api/workers/req": return GSON.toJson(profile(r.user));
            case "api/mobile/user/edit": return editProfile(r);
            case "api/getProfilePic": return str(r.user, "picture");
            case "api/initialCheck":
                if (r.file == null || r.file.length == 0) throw fail(400, "The picture is missing");
                r.user.addProperty("picture", Base64.getEncoder().encodeToString(r.file));
                r.user.addProperty("initialPicture", false);
                keepUpload("initialCheck");
                return ok("Picture received");
            case "api/mobile/device":
                keep("devices", r, "device", "package", "environment", "token");
                return ok("Device registered");
            case "api/mobile/logout":
                tokens.removeIf(t -> bearer.equals(t[1]));
                return data(GSON.toJsonTree("Logged out"));
            case "api/mobile/gdpr/generalGdpr":
                return data(object("generalConsents", object("caldatroConsent", object("status", str(r.user, "generalConsent")))));
            case "api/mobile/gdpr/setGeneralGdpr":
                String consent = r.need("status");
                if (!consent.matches("ACCEPTED|DECLINED")) throw fail(400, "Unknown status: " + consent);
                r.user.addProperty("generalConsent", consent);
                return data(object("status", consent));
            case "api/mobile/gdpr/requests": return gdprRequests();
            case "api/mobile/gdpr/setRequest": return setGdprRequest(r);
            case "api/mobile/jobs": return myJobs(r);
            case "api/mobile/openings":
                return r.method.equals("POST") ? data(jobView(apply(r.need("id")))) : hits(page(openings(r, true), r));
            case "api/mobile/openings/categories":
                return hits(page(list("jobs").stream().map(j -> str(j, "category")).filter(c -> !c.isEmpty())
                        .distinct().sorted().map(GSON::toJsonTree), r));
            case "api/myNextAction": return nextAction();
            case "api/CheckIn":
            case "api/CheckOut": return check(r, path.endsWith("In"));
            case "api/isAvailableNow": return results(state.get("availableNow"));
            case "api/setAvailableNow":
            case "api/unsetAvailableNow":
                state.addProperty("availableNow", path.startsWith("api/set"));
                return results(state.get("availableNow"));
            case "api/MyAssignments": return myAssignments(r);
            case "api/addNewShift": return addNewShift(r);
            case "api/mobile/user/getAvailability": return getAvailability(r);
            case "api/mobile/user/setAvailability": return setAvailability(r);
            case "api/getJobFeedAuthenticated":
                return results(toArray(jobs("opening").filter(j -> !j.has("removedFromFeed") && applicationFor(j) == null).map(this::feedItem)));
            case "api/removeJobFromFeed":
                job(r.need("globalJobID"), "opening").addProperty("removedFromFeed", true);
                return ok("Removed from your feed");
            case "api/applyJobFeed":
                JsonObject opening = job(r.need("globalJobID"), "opening");
                if (applicationFor(opening) != null) return GSON.toJson(object("code", 400, "message", "You have already applied for this job"));
                apply(str(opening, "id"));
                return ok("Application sent");
            case "api/getMyApplications": return results(toArray(jobs("application").map(this::applicationItem)));
            case "api/myMessages":
                return GSON.toJson(toArray(list("messages").stream()
                        .sorted(Comparator.comparingLong((JsonObject msg) -> num(msg, "time")).reversed()).map(this::messageView)));
            case "api/replyMessage": return replyMessage(r);
            case "api/radiusAlert":
                keep("radiusAlerts", r, "radius", "near", "assign", "lat", "lng");
                return data(GSON.toJsonTree("Alert received"));
            case "api/logsEventsReport":
                keep("reports", r, "logReport");
                return ok("Report received");
            case "api/getSummaryTimesheets":
                return results(object("newTimesheet", timesheets("new"), "pendingTimesheet", timesheets("pending")));
            case "api/getSentTimesheets":
                int size = r.number("pageSize", 10);
                JsonArray sent = toArray(timesheets("sent").asList().stream().skip((long) r.number("page", 0) * size).limit(size));
                return results(object("sentTimesheet", sent, "sentTimesheetCount", sent.size()));
            case "api/getTimesheetProfile": return timesheetProfile(timesheet(r));
            case "api/updateTimesheet": return updateTimesheet(r);
            case "api/getSignTimesheetSummary": return signSummary(timesheet(r));
            case "api/signTimesheetRef": return signTimesheet(r);
        }
        if ((m = Pattern.compile("api/mobile/(adverts|offers|assignments)").matcher(path)).matches()) {
            return replyToJob(r, m.group(1));
        }
        if ((m = Pattern.compile("api/mobile/(adverts|offers|assignments|applications|openings)/(\\d+)").matcher(path)).matches()) {
            JsonObject job = job(m.group(2), kindOf(m.group(1)));
            if ("true".equals(r.get("read"))) job.addProperty("is_read", true);
            if ("true".equals(r.get("aware"))) job.addProperty("is_aware", true);
            return data(jobView(job));
        }
        throw fail(404, "No such endpoint: " + path);
    }

    // ---- accounts

    private String token(Request r) {
        String[] session;
        if ("password".equals(r.get("grant_type"))) {
            JsonObject user = list("users").stream()
                    .filter(u -> str(u, "username").equals(r.get("username")) && str(u, "password").equals(r.get("password")))
                    .findFirst().orElseThrow(() -> new Failure(400, INVALID_GRANT));
            session = new String[]{str(user, "username"), null, null};
            tokens.add(session);
        } else if ("refresh_token".equals(r.get("grant_type"))) {
            session = tokens.stream().filter(t -> t[2].equals(r.get("refresh_token"))).findFirst()
                    .orElseThrow(() -> new Failure(400, INVALID_GRANT));
        } else {
            throw fail(400, "unsupported_grant_type");
        }
        session[1] = UUID.randomUUID().toString().replace("-", "");
        session[2] = UUID.randomUUID().toString().replace("-", "");
        return GSON.toJson(object("access_token", session[1], "refresh_token", session[2]));
    }

    private String register(Request r) {
        List<String> problems = Stream.of("firstName", "lastName", "email", "phone", "username", "password")
                .filter(key -> r.get(key) == null || r.get(key).trim().isEmpty()).map(key -> key + " is required").collect(Collectors.toList());
        if (list("users").stream().anyMatch(u -> str(u, "username").equalsIgnoreCase(String.valueOf(r.get("username"))))) {
            problems.add("username is already taken");
        }
        if (!problems.isEmpty()) throw new Failure(400, GSON.toJson(object("code", "WRONG_PARAMETERS", "more_info", GSON.toJsonTree(problems))));
        JsonObject user = object("id", String.valueOf(nextId++), "username", r.get("username"), "password", r.get("password"), "firstName", r.get("firstName"),
                "middleName", r.get("middleName"), "lastName", r.get("lastName"), "email", r.get("email"), "phone", r.get("phone"),
                "address", "", "locale", "en_GB", "initialPicture", true, "generalConsent", "PENDING", "picture", "");
        state.getAsJsonArray("users").add(user);
        return GSON.toJson(object("code", "SUCCESS"));
    }

    private JsonObject profile(JsonObject user) {
        String name = Stream.of("firstName", "middleName", "lastName").map(k -> str(user, k))
                .filter(s -> !s.isEmpty()).collect(Collectors.joining(" "));
        return object("id", str(user, "id"), "name", name, "username", str(user, "username"), "firstName", user.get("firstName"),
                "middleName", user.get("middleName"), "lastName", user.get("lastName"), "address", str(user, "address"),
                "phone", str(user, "phone"), "usernumber", object("email", str(user, "email"), "locale", str(user, "locale")),
                "initial_pic", user.get("initialPicture"));
    }

    private String editProfile(Request r) {
        for (String key : new String[]{"firstName", "middleName", "lastName", "email", "phone"}) {
            String value = r.get(key);
            if (value != null) r.user.add(key, key.equals("middleName") && value.equals("null") ? JsonNull.INSTANCE : GSON.toJsonTree(value));
        }
        return ok("Profile updated");
    }

    // ---- jobs

    private static String kindOf(String pathType) {
        return pathType.substring(0, pathType.length() - 1);
    }

    private Stream<JsonObject> jobs(String kind) {
        return list("jobs").stream().filter(j -> str(j, "job_instance").equals(kind));
    }

    private JsonObject job(String id, String kind) {
        return first(jobs(kind).filter(j -> str(j, "id").equals(id.trim())), "No " + kind + " with id " + id);
    }

    /** The JOB object the screens parse (JobModel); dates are device-local. */
    private JsonObject jobView(JsonObject job) {
        JsonObject view = new JsonObject();
        for (String key : new String[]{"id", "title", "client_name", "agency_id", "limited_address", "full_address", "job_description",
                "lat", "lng", "payrate", "currency", "fee_frequency", "status", "is_read", "is_aware", "job_instance"}) {
            view.add(key, job.get(key));
        }
        view.addProperty("agency_name", str(agency(num(job, "agency_id")), "name"));
        List<JsonObject> shifts = list(job, "shifts");
        view.addProperty("created_date", local(num(job, "created")));
        view.addProperty("start_date", shifts.isEmpty() ? "" : local(num(shifts.get(0), "start")));
        view.addProperty("finish_date", shifts.isEmpty() ? "" : local(num(shifts.get(shifts.size() - 1), "end")));
        view.addProperty("expire_date", local(num(job, "expire")));
        view.addProperty("modified_date", local(num(job, "modified")));
        view.add("shifts", toArray(shifts.stream().map(s -> object("id", str(s, "id"), "start_date", local(num(s, "start")),
                "finish_date", local(num(s, "end"))))));
        return view;
    }

    /** Which My Jobs section a job belongs to; openings belong to none. */
    private static String section(JsonObject job) {
        String key = str(job, "job_instance") + ":" + str(job, "status");
        if (key.matches(ANSWERABLE)
                || !job.get("is_aware").getAsBoolean() && key.matches("assignment:CANCELLED|application:REJECTED")) {
            return "actionRequired";
        }
        if (key.matches("advert:CONFIRMED|(offer|assignment):CWAIT|application:(APPLIED|IN_RESERVE)")) return "awaitingResponse";
        return key.startsWith("opening:") ? null : "history";
    }

    private String myJobs(Request r) {
        String only = r.get("section");
        JsonObject hits = new JsonObject(), count = new JsonObject();
        for (String section : new String[]{"actionRequired", "awaitingResponse", "history"}) {
            if (only != null && !only.equals(section)) continue;
            List<JsonObject> jobs = list("jobs").stream().filter(j -> section.equals(section(j)))
                    .sorted(Comparator.comparingLong((JsonObject j) -> num(j, "modified")).reversed()).collect(Collectors.toList());
            hits.add(section, toArray(page(jobs.stream().map(this::jobView), r)));
            count.addProperty(section, jobs.size());
        }
        return data(object("hits", hits, "count", count));
    }

    /** Openings, with the search filters when asked: every keyword, any category, a date overlap, a radius in km. */
    private Stream<JsonObject> openings(Request r, boolean filtered) {
        Stream<JsonObject> jobs = jobs("opening");
        if (filtered) {
            for (String word : r.all("filtering[]")) {
                jobs = jobs.filter(j -> Stream.of("title", "job_description", "client_name", "category", "full_address")
                        .map(k -> str(j, k)).collect(Collectors.joining(" ")).toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT)));
            }
            List<String> categories = r.all("categories[]");
            if (!categories.isEmpty()) jobs = jobs.filter(j -> categories.stream().anyMatch(c -> c.equalsIgnoreCase(str(j, "category"))));
            Long from = parseTime(r.get("from") + "Z"), to = parseTime(r.get("to") + "Z"); // UTC, sent without its 'Z'
            if (from != null || to != null) {
                jobs = jobs.filter(j -> list(j, "shifts").stream().anyMatch(s ->
                        (to == null || num(s, "start") <= to) && (from == null || num(s, "end") >= from)));
            }
            Double radius = decimal(r.get("radius")), lat = decimal(r.get("lat")), lng = decimal(r.get("lng"));
            if (radius != null && lat != null && lng != null) {
                jobs = jobs.filter(j -> distanceKm(lat, lng, j.get("lat").getAsDouble(), j.get("lng").getAsDouble()) <= radius);
            }
        }
        return jobs.map(this::jobView);
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** limit/offset paging (limit defaults to 5, the app's page size). */
    private static Stream<JsonElement> page(Stream<? extends JsonElement> items, Request r) {
        return items.skip(Math.max(0, r.number("offset", 0))).limit(Math.max(0, r.number("limit", 5))).map(e -> e);
    }

    private JsonObject applicationFor(JsonObject opening) {
        return jobs("application").filter(j -> opening.get("id").equals(j.get("opening")) && str(j, "status").matches("APPLIED|IN_RESERVE"))
                .findFirst().orElse(null);
    }

    /** Applying to an opening creates an application awaiting the agency. */
    private JsonObject apply(String openingId) {
        JsonObject opening = job(openingId, "opening");
        if (applicationFor(opening) != null) throw fail(400, "You have already applied for this job");
        JsonObject application = set(opening.deepCopy(), "id", nextId++, "job_instance", "application", "status", "APPLIED",
                "opening", opening.get("id"), "created", System.currentTimeMillis(), "modified", System.currentTimeMillis());
        state.getAsJsonArray("jobs").add(application);
        return application;
    }

    private String replyToJob(Request r, String pathType) {
        JsonObject job = job(r.need("id"), kindOf(pathType));
        boolean yes = !r.need("reply").toUpperCase(Locale.ROOT).startsWith("N");
        String key = str(job, "job_instance") + ":" + str(job, "status");
        if (!key.matches(ANSWERABLE)) {
            throw fail(400, "This " + str(job, "job_instance") + " can no longer be answered");
        }
        set(job, "status", !yes ? "REJECTED" : key.startsWith("offer") ? "CWAIT" : "CONFIRMED", "is_read", true,
                "modified", System.currentTimeMillis());
        keep("jobReplies", r, "id", "reply", "agencyid");
        return data(jobView(job));
    }

    /** The job feed item (id, title, limitedAddress, ..., schedule as "Starting on: MM-dd-yyyy, finishing on: MM-dd-yyyy<br>", shifts as JSON text). */
    private JsonObject feedItem(JsonObject job) {
        List<JsonObject> shifts = list(job, "shifts");
        long start = shifts.isEmpty() ? num(job, "created") : num(shifts.get(0), "start");
        long end = shifts.isEmpty() ? num(job, "expire") : num(shifts.get(shifts.size() - 1), "end");
        return object("id", str(job, "id"), "title", str(job, "title"), "limitedAddress", str(job, "limited_address"),
                "payrate", job.get("payrate"), "currency", str(job, "currency"), "lat", str(job, "lat"), "lng", str(job, "lng"),
                "description", str(job, "job_description"), "weeks", 1,
                "schedule", "Starting on: " + local(start).replaceAll("(....)-(..)-(..).*", "$2-$3-$1") + ", finishing on: "
                        + local(end).replaceAll("(....)-(..)-(..).*", "$2-$3-$1") + "<br>",
                "shifts", GSON.toJson(toArray(shifts.stream().map(s -> object("start", local(num(s, "start")), "end", local(num(s, "end")))))));
    }

    private JsonObject applicationItem(JsonObject job) {
        JsonObject item = feedItem(job);
        String status = str(job, "status");
        item.addProperty("status", status.equals("APPLIED") ? "AWAITING" : status.equals("CONFIRMED") ? "ACCEPTED"
                : status.matches("REJECTED|CANCELLED") ? "REJECTED" : "UNAVAILABLE");
        return item;
    }

    // ---- shifts, checks and availability

    /** The shifts of confirmed assignments, earliest first, each with its job under "job". */
    private List<JsonObject> assignedShifts() {
        List<JsonObject> shifts = new ArrayList<>();
        jobs("assignment").filter(j -> str(j, "status").equals("CONFIRMED"))
                .forEach(job -> list(job, "shifts").forEach(s -> shifts.add(object("job", job, "shift", s))));
        shifts.sort(Comparator.comparingLong(s -> num(s.getAsJsonObject("shift"), "start")));
        return shifts;
    }

    /** The shift the worker is in, or the next one not yet over. */
    private JsonObject currentShift() {
        long now = System.currentTimeMillis();
        return assignedShifts().stream().filter(s -> {
            JsonObject shift = s.getAsJsonObject("shift");
            return !shift.has("done") && (str(shift, "clock").equals("IN") || num(shift, "end") > now);
        }).findFirst().orElse(null);
    }

    private JsonObject assignmentRecord(JsonObject job, JsonObject shift) {
        return object("ID", str(job, "id"), "FullStartUTC", utc(num(shift, "start")), "FullEndUTC", utc(num(shift, "end")),
                "Title", str(job, "title"), "Description", str(job, "job_description"), "Lat", str(job, "lat"), "Lng", str(job, "lng"),
                "Address", str(job, "full_address"), "Company", str(job, "client_name"),
                "status", shift.has("code") ? str(shift, "code") : "WORKING", "PayRate", str(job, "payrate"), "Currency", str(job, "currency"),
                "requiredPictureCheckIn", job.has("pictureIn") && job.get("pictureIn").getAsBoolean() ? "1" : "0",
                "requiredPictureCheckOut", job.has("pictureOut") && job.get("pictureOut").getAsBoolean() ? "1" : "0");
    }

    private String nextAction() {
        JsonObject current = currentShift(), item = new JsonObject();
        if (current == null) {
            item.addProperty("action", "NO_ACTION");
        } else {
            JsonObject shift = current.getAsJsonObject("shift");
            item = assignmentRecord(current.getAsJsonObject("job"), shift);
            item.addProperty("action", str(shift, "clock").equals("IN") ? "CHECKOUT" : "CHECKIN");
            item.addProperty("timeCaptureEnabled", "1");
            if (shift.has("lastCheck")) item.addProperty("lastCheck", utc(num(shift, "lastCheck")));
        }
        item.addProperty("timeUTC", utc(System.currentTimeMillis()));
        return GSON.toJson(toArray(Stream.of(item)));
    }

    /**
     * Check in with a status starts work or changes the status (break, on call, travelling); check
     * out of a non-working status resumes work; check out of work ends the shift, or only pauses it
     * when done before the shift's end. A check that doesn't fit the shift answers "In service".
     */
    private String check(Request r, boolean checkIn) {
        String status = r.need("status");
        JsonObject current = currentShift();
        if (current == null || !str(current.getAsJsonObject("job"), "id").equals(r.need("assignID"))) {
            throw fail(400, "In service");
        }
        JsonObject shift = current.getAsJsonObject("shift");
        boolean in = str(shift, "clock").equals("IN");
        if (checkIn ? in && status.equals(str(shift, "code")) : !in) throw fail(400, "In service");
        Long when = parseTime(r.get("time"));
        long time = when == null ? System.currentTimeMillis() : when;
        if (checkIn || !status.equals("WORKING")) {
            set(shift, "clock", "IN", "code", checkIn ? status : "WORKING");
        } else {
            shift.addProperty("clock", "OUT");
            if (time >= num(shift, "end")) shift.addProperty("done", true);
        }
        shift.addProperty("lastCheck", time);
        set(keep("checks", r, "assignID", "status", "lat", "lng", "accuracy", "isLocationPermissionsAccepted", "time"),
                "action", checkIn ? "CHECKIN" : "CHECKOUT");
        if (r.file != null) keepUpload(checkIn ? "checkIn" : "checkOut");
        return ok(checkIn ? "Checked in" : "Checked out");
    }

    /** The schedule's shifts: a top-level array, one record per shift (ApiRequestTask's modeForUrl shape). */
    private String myAssignments(Request r) {
        Long from = parseTime(r.get("from_date")), to = parseTime(r.get("to_date"));
        return GSON.toJson(toArray(assignedShifts().stream().filter(s -> {
            JsonObject shift = s.getAsJsonObject("shift");
            return (to == null || num(shift, "start") <= to) && (from == null || num(shift, "end") >= from);
        }).map(s -> assignmentRecord(s.getAsJsonObject("job"), s.getAsJsonObject("shift")))));
    }

    private String addNewShift(Request r) {
        JsonArray shifts = JsonParser.parseString(r.need("shifts")).getAsJsonArray();
        if (shifts.size() == 0) throw fail(400, "At least one shift is needed");
        for (JsonElement shift : shifts) {
            Long start = parseTime(str(shift.getAsJsonObject(), "start")), end = parseTime(str(shift.getAsJsonObject(), "end"));
            if (start == null || end == null || end <= start) throw fail(400, "A shift must end after it starts");
        }
        if (r.get("assignID") != null) job(r.get("assignID"), "assignment");
        else r.need("jobTitle");
        set(keep("newShifts", r, "assignID", "jobTitle", "agName", "agEmail", "timezone"), "shifts", shifts);
        return ok("Agency notified");
    }

    private String getAvailability(Request r) {
        JsonObject availability = state.getAsJsonObject("availability");
        Long start = parseTime(r.get("start")), end = parseTime(r.get("end"));
        JsonObject results = new JsonObject();
        for (String key : new String[]{"timezone", "sourceDate", "repeatPattern"}) {
            if (availability.has(key) && !availability.get(key).isJsonNull()) results.add(key, availability.get(key));
        }
        results.add("exceptions", toArray(list(availability, "exceptions").stream()
                .filter(e -> (end == null || num(e, "start") <= end) && (start == null || num(e, "end") >= start))
                .map(e -> object("start", utc(num(e, "start")).replace(' ', 'T'), "end", utc(num(e, "end")).replace(' ', 'T'), "available", e.get("available")))));
        return data(results);
    }

    /** Saves the weekly pattern and replaces the exceptions within startDate..endDate by the ones sent. */
    private String setAvailability(Request r) {
        JsonObject body = r.json, availability = state.getAsJsonObject("availability");
        if (!body.has("repeatPattern") || !body.get("repeatPattern").isJsonObject()) throw fail(400, "repeatPattern is missing");
        Long start = parseTime(str(body, "startDate")), end = parseTime(str(body, "endDate"));
        if (start == null || end == null) throw fail(400, "startDate and endDate are needed");
        JsonArray exceptions = new JsonArray();
        list(availability, "exceptions").stream().filter(e -> num(e, "end") < start || num(e, "start") > end).forEach(exceptions::add);
        for (JsonObject exception : list(body, "exceptions")) {
            Long from = parseTime(str(exception, "start")), to = parseTime(str(exception, "end"));
            if (from == null || to == null || to < from) throw fail(400, "An exception must end after it starts");
            exceptions.add(object("start", from, "end", to, "available", exception.get("available").getAsBoolean()));
        }
        availability.add("repeatPattern", utcPattern(body, TimeZone.getTimeZone(str(body, "timezone")).toZoneId()));
        availability.add("exceptions", exceptions);
        availability.add("timezone", body.get("timezone"));
        if (!str(body, "sourceDate").isEmpty()) availability.addProperty("sourceDate", str(body, "sourceDate").replace("Z", ""));
        return ok("Availability saved");
    }

    /**
     * The app sends the weekly pattern under its own weekdays with UTC times of day, and reads it back under the UTC
     * weekdays: each slot is placed in the sender's week (that of sourceDate) and filed under the UTC days it covers.
     */
    private static JsonObject utcPattern(JsonObject body, ZoneId zone) {
        String[] days = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
        JsonObject sent = body.getAsJsonObject("repeatPattern"), pattern = new JsonObject();
        for (String day : days) pattern.add(day, new JsonArray());
        Long source = parseTime(str(body, "sourceDate"));
        LocalDate week = Instant.ofEpochMilli(source == null ? System.currentTimeMillis() : source).atZone(zone).toLocalDate();
        for (int d = 0; d < 7; d++) {
            Instant dayStart = week.plusDays(d - week.getDayOfWeek().getValue() % 7).atStartOfDay(zone).toInstant();
            for (JsonObject slot : list(sent, days[d])) {
                Instant start = utcTimeFrom(dayStart, str(slot, "start")), end = utcTimeFrom(start, str(slot, "end"));
                while (start.isBefore(end)) {
                    LocalDate date = start.atZone(ZoneOffset.UTC).toLocalDate();
                    Instant last = date.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().minusSeconds(1);
                    Instant pieceEnd = end.isBefore(last) ? end : last;
                    pattern.getAsJsonArray(days[date.getDayOfWeek().getValue() % 7]).add(object("start",
                            utc(start.toEpochMilli()).substring(11), "end", utc(pieceEnd.toEpochMilli()).substring(11)));
                    start = pieceEnd.plusSeconds(1);
                }
            }
        }
        return pattern;
    }

    /** The first instant from the given one at the UTC time of day "HH:mm:ss". */
    private static Instant utcTimeFrom(Instant from, String time) {
        Instant instant = from.atZone(ZoneOffset.UTC).toLocalDate().atTime(LocalTime.parse(time)).toInstant(ZoneOffset.UTC);
        return instant.isBefore(from) ? instant.plusSeconds(86400) : instant;
    }

    // ---- timesheets

    private JsonObject timesheet(Request r) {
        String id = r.need("timesheetRefID");
        return first(list("timesheets").stream().filter(t -> str(t, "id").equals(id)), "No timesheet " + id);
    }

    private static String hoursText(double hours) {
        return String.format(Locale.ROOT, "%.2f", hours);
    }

    private static double hours(JsonObject item) {
        return item.has("in") && item.has("out") ? (num(item, "out") - num(item, "in")) / 3600000.0 : 0;
    }

    /** The summary each list shows (TS); totals are worked out from the shifts and breaks. */
    private JsonArray timesheets(String listState) {
        return toArray(list("timesheets").stream().filter(t -> str(t, "state").equals(listState))
                .sorted(Comparator.comparingLong((JsonObject t) -> num(t, "date")).reversed()).map(t -> {
            double total = list(t, "shifts").stream().mapToDouble(BackendServer::hours).sum();
            double breaks = list(t, "shifts").stream().flatMap(s -> list(s, "breaks").stream()).mapToDouble(BackendServer::hours).sum();
            JsonObject user = list("users").get(0);
            return object("timesheetID", str(t, "id"), "agencyID", str(t, "agencyID"), "assignmentName", str(t, "assignmentName"),
                    "clientName", str(t, "clientName"), "currency", str(t, "currency"), "payrate", str(t, "payrate"),
                    "workerName", str(user, "firstName") + " " + str(user, "lastName"), "date", local(num(t, "date")),
                    "totalHours", hoursText(total), "totalHoursBreak", hoursText(breaks), "totalHoursWorked", hoursText(total - breaks), "editable", str(t, "editable"),
                    "clientApproved", str(t, "clientApproved"), "approveBySignature", str(t, "approveBySignature"));
        }));
    }

    /** The shifts of one timesheet (the parseShifts shape). */
    private String timesheetProfile(JsonObject timesheet) {
        JsonArray shifts = toArray(list(timesheet, "shifts").stream().map(s -> object("shiftID", str(s, "id"),
                "checkIn", local(num(s, "in")), "checkOut", local(num(s, "out")),
                "statusShifts", toArray(list(s, "breaks").stream().map(b -> object("shiftID", str(b, "id"),
                        "checkIn", local(num(b, "in")), "checkOut", local(num(b, "out")), "status", str(b, "status")))))));
        return results(toArray(Stream.of(object("shifts", shifts))));
    }

    /** Replaces the shifts and breaks by the ones sent (negative or empty ids are new); a new timesheet goes on to pending. */
    private String updateTimesheet(Request r) {
        JsonObject timesheet = timesheet(r);
        if (!str(timesheet, "editable").equals("1")) {
            throw new Failure(400, results(object("errorData", "This timesheet can no longer be changed")));
        }
        JsonArray shifts = new JsonArray();
        for (int i = 0; r.get("shifts[" + i + "][in]") != null; i++) {
            String prefix = "shifts[" + i + "]";
            JsonObject shift = timesheetEntry(r, prefix, null);
            JsonArray breaks = new JsonArray();
            for (int j = 0; r.get(prefix + "[statusShifts][" + j + "][in]") != null; j++) {
                breaks.add(timesheetEntry(r, prefix + "[statusShifts][" + j + "]", r.get(prefix + "[statusShifts][" + j + "][status]")));
            }
            shift.add("breaks", breaks);
            shifts.add(shift);
        }
        timesheet.add("shifts", shifts);
        if (str(timesheet, "state").equals("new")) timesheet.addProperty("state", "pending");
        return ok("Timesheet updated");
    }

    private JsonObject timesheetEntry(Request r, String prefix, String status) {
        String id = r.get(prefix + "[shiftID]");
        Long in = parseTime(r.get(prefix + "[in]")), out = parseTime(r.get(prefix + "[out]"));
        if (in == null || out == null || out <= in) {
            throw new Failure(400, results(object("errorData", "Each shift and break must end after it starts")));
        }
        return object("id", id == null || id.isEmpty() || id.startsWith("-") ? String.valueOf(nextId++) : id, "in", in, "out", out,
                "status", status);
    }

    private String signSummary(JsonObject timesheet) {
        return results(object("timesheetRefID", str(timesheet, "id"), "agencyID", str(timesheet, "agencyID"),
                "approverList", timesheet.get("approvers"),
                "shiftSummary", toArray(list(timesheet, "shifts").stream().map(s -> object("checkin", local(num(s, "in")),
                        "checkout", local(num(s, "out")),
                        "hours", hours(s) - list(s, "breaks").stream().mapToDouble(BackendServer::hours).sum())))));
    }

    /** The client's signature approves the timesheet, which moves to the sent list. */
    private String signTimesheet(Request r) {
        JsonObject timesheet = timesheet(r);
        String approver = r.need("approverID");
        if (list(timesheet, "approvers").stream().noneMatch(a -> str(a, "approverID").equals(approver))) {
            throw fail(400, "Approver " + approver + " can't sign this timesheet");
        }
        if (r.file == null || r.file.length == 0) throw fail(400, "The signature is missing");
        keepUpload("signature").addProperty("timesheetRefID", str(timesheet, "id"));
        set(timesheet, "state", "sent", "clientApproved", "1", "editable", "0", "signedBy", approver);
        return ok("Timesheet signed");
    }

    // ---- messages and personal data

    private JsonObject messageView(JsonObject message) {
        JsonObject view = message.deepCopy();
        view.addProperty("time", local(num(message, "time")));
        return view;
    }

    private String replyMessage(Request r) {
        String id = r.need("replyID"), subtype = r.need("subtype");
        JsonObject message = first(list("messages").stream().filter(m -> str(m, "id").equals(id)), "No message " + id);
        if (subtype.equals("REPLY") && !str(message, "type").equals("REPLY")) throw fail(400, "This message takes no reply");
        if (subtype.equals("YESNO")) message.addProperty("status", r.need("option"));
        keep("replies", r, "replyID", "to", "agency", "subtype", "message", "option");
        message.addProperty("read", true);
        return ok("Message sent");
    }

    private JsonObject agency(long id) {
        return first(list("agencies").stream().filter(a -> num(a, "id") == id), "No agency " + id);
    }

    private JsonObject gdprValue(JsonObject agency, String type) {
        JsonObject value = agency.getAsJsonObject("requests").getAsJsonObject(type);
        return object("value", value != null && value.get("value").getAsBoolean(),
                "lastRequest", value != null && value.has("lastRequest") ? local(num(value, "lastRequest")) : "");
    }

    private String gdprRequests() {
        return GSON.toJson(object("data", object("gdprRequest", toArray(list("agencies").stream().map(a -> {
            JsonObject requests = new JsonObject();
            for (String type : GDPR_TYPES) requests.add(type, gdprValue(a, type));
            return object("agency", object("name", str(a, "name"), "id", a.get("id"), "gdprAgree", a.get("gdprAgree")), "requests", requests);
        })))));
    }

    /** Each type sent true is requested now; one sent false is cancelled. */
    private String setGdprRequest(Request r) {
        JsonObject agency = agency(Long.parseLong(r.need("agency_id")));
        JsonObject request = r.json.has("request") ? r.json.getAsJsonObject("request") : new JsonObject();
        if (request.size() == 0) throw fail(400, "No request was chosen");
        JsonArray changed = new JsonArray();
        for (String type : request.keySet()) {
            if (!List.of(GDPR_TYPES).contains(type)) throw fail(400, "Unknown request: " + type);
            boolean on = request.get(type).getAsBoolean();
            agency.getAsJsonObject("requests").add(type, on ? object("value", true, "lastRequest", System.currentTimeMillis()) : object("value", false));
            changed.add(object(type, gdprValue(agency, type)));
        }
        set(keep("gdprRequests", r, "agency_id"), "request", request);
        return GSON.toJson(object("data", object("gpdrRequests", changed)));
    }

    // ---- helpers

    private static boolean isOlder(String appVersion, String minimum) {
        Matcher m = Pattern.compile("\\d+(\\.\\d+)*").matcher(appVersion == null ? "" : appVersion);
        if (!m.find()) return false;
        String[] have = m.group().split("\\."), need = minimum.split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int a = i < have.length ? Integer.parseInt(have[i]) : 0, b = i < need.length ? Integer.parseInt(need[i].replaceAll("\\D", "")) : 0;
            if (a != b) return a < b;
        }
        return false;
    }

    /** Records a call's fields under a kind, for tests to look at. */
    private JsonObject keep(String kind, Request r, String... keys) {
        JsonObject record = new JsonObject();
        for (String key : keys) {
            if (r.get(key) != null) record.addProperty(key, r.get(key));
        }
        return store(kind, record);
    }

    private JsonObject keepUpload(String kind) {
        return store("uploads", object("kind", kind));
    }

    private JsonObject store(String kind, JsonObject record) {
        received.computeIfAbsent(kind, k -> new ArrayList<>()).add(record);
        return record;
    }

    private void toAbsoluteTimes(JsonElement element) {
        if (element.isJsonArray()) element.getAsJsonArray().forEach(this::toAbsoluteTimes);
        if (!element.isJsonObject()) return;
        JsonObject object = element.getAsJsonObject();
        for (String key : new ArrayList<>(object.keySet())) {
            if (key.endsWith("Min") && object.get(key).isJsonPrimitive()) {
                object.addProperty(key.substring(0, key.length() - 3), loadTime + object.remove(key).getAsLong() * 60000);
            } else {
                toAbsoluteTimes(object.get(key));
            }
        }
    }

    private List<JsonObject> list(String key) {
        return list(state, key);
    }

    private static List<JsonObject> list(JsonObject owner, String key) {
        List<JsonObject> items = new ArrayList<>();
        if (owner.has(key) && owner.get(key).isJsonArray()) owner.getAsJsonArray(key).forEach(e -> items.add(e.getAsJsonObject()));
        return items;
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static long num(JsonObject o, String key) {
        return o.get(key).getAsLong();
    }

    private static Double decimal(String text) {
        try {
            return text == null ? null : Double.valueOf(text.replaceAll("[^0-9.+-]", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Sets the key, value pairs an object lacks. */
    private static void defaults(JsonObject o, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (!o.has((String) pairs[i])) set(o, pairs[i], pairs[i + 1]);
        }
    }

    /** A JSON object from key, value pairs. */
    private static JsonObject object(Object... pairs) {
        return set(new JsonObject(), pairs);
    }

    /** Sets key, value pairs on an object. */
    private static JsonObject set(JsonObject o, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            o.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        }
        return o;
    }

    /** The first match, or a 404. */
    private static JsonObject first(Stream<JsonObject> items, String missing) {
        return items.findFirst().orElseThrow(() -> fail(404, missing));
    }

    private static JsonArray toArray(Stream<? extends JsonElement> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    private static String data(JsonElement results) {
        return GSON.toJson(object("data", object("results", results)));
    }

    private static String hits(Stream<JsonElement> items) {
        return data(object("hits", toArray(items)));
    }

    private static String results(JsonElement results) {
        return GSON.toJson(object("results", results));
    }

    private static String ok(String message) {
        return GSON.toJson(object("code", "200", "message", message));
    }

    private static String local(long millis) {
        return SPACED.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    private static String utc(long millis) {
        return SPACED.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC));
    }

    /** A time sent as ISO text ending in 'Z' (UTC) or as device-local "yyyy-MM-dd HH:mm:ss"; null when there is none. */
    private static Long parseTime(String text) {
        Matcher m = DATE.matcher(text == null ? "" : text);
        if (!m.find()) return null;
        int[] f = new int[7];
        for (int i = 1; i <= 6; i++) f[i] = m.group(i) == null ? 0 : Integer.parseInt(m.group(i));
        ZoneId zone = text.trim().endsWith("Z") ? ZoneOffset.UTC : ZoneId.systemDefault();
        return LocalDateTime.of(f[1], f[2], f[3], f[4], f[5], f[6]).atZone(zone).toInstant().toEpochMilli();
    }
}
