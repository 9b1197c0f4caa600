// Stand-in for the Acrolinx server: a small Jetty app answering the few REST calls the plugin
// makes (server info, SSO sign-in, capabilities, checks and their scorecard), for local tests.
package standin.acrolinx;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class AcrolinxStandIn extends HttpServlet {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    private static final String API = "/api/v1";
    private static final String CHECKS = API + "/checking/checks";

    private final String ssoPassword;
    private final JsonNode profiles;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Check> checks = new ConcurrentHashMap<>();

    /** A finished check, computed when it was submitted. */
    private static class Check {
        String id, reference, profileName, status;
        int words, issues, score;
        Map<String, Integer> termCounts = new LinkedHashMap<>();
        AtomicBoolean polled = new AtomicBoolean();
    }

    private AcrolinxStandIn(String ssoPassword, JsonNode profiles) {
        this.ssoPassword = ssoPassword;
        this.profiles = profiles;
    }

    public static Server start(int port, String ssoPassword) throws Exception {
        JsonNode profiles;
        try (InputStream in = AcrolinxStandIn.class.getResourceAsStream("/standin/acrolinx/guidance-profiles.json")) {
            profiles = JSON.readTree(in);
        }
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Binds to the loopback address only, so unlike a real Acrolinx server it cannot be
        // reached from other hosts.
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new AcrolinxStandIn(ssoPassword, profiles)), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.getInteger("acrolinx.port", 8031), System.getProperty("acrolinx.ssoPassword", "secret"));
        server.join();
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI();
        boolean get = "GET".equals(req.getMethod());
        boolean post = "POST".equals(req.getMethod());
        String base = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort();

        if (get && path.startsWith("/output/") && path.endsWith("/scorecard.html")) {
            scorecard(resp, checks.get(StringUtils.substringBetween(path, "/output/", "/scorecard.html")));
        } else if (get && path.equals(API)) {
            ObjectNode body = JSON.createObjectNode();
            ObjectNode data = body.putObject("data");
            // The server info is fixed: one name and version and the locales en and de, where a
            // real server reports its own version and configured languages.
            data.putObject("server").put("version", "2024.1.0-standin").put("name", "Acrolinx stand-in");
            data.putArray("locales").add("en").add("de");
            body.putObject("links").put("signIn", base + API + "/auth/sign-ins");
            send(resp, 200, body);
        } else if (StringUtils.isBlank(req.getHeader("X-Acrolinx-Client"))) {
            error(resp, 400, "clientSignatureMissing", "Client signature missing", "The X-Acrolinx-Client header is required.");
        } else if (post && path.equals(API + "/auth/sign-ins")) {
            signIn(req, resp);
        } else if (path.startsWith(API + "/checking/") && !tokens.containsKey(StringUtils.defaultString(req.getHeader("X-Acrolinx-Auth")))) {
            error(resp, 401, "auth", "Not authorized", "A valid X-Acrolinx-Auth token is required.");
        } else if (get && path.equals(API + "/checking/capabilities")) {
            capabilities(resp);
        } else if (post && path.equals(CHECKS)) {
            submit(req, resp, base);
        } else if (get && path.startsWith(CHECKS + "/")) {
            poll(resp, checks.get(path.substring(CHECKS.length() + 1)), base);
        } else {
            error(resp, 404, "client", "Not found", "No such resource: " + req.getMethod() + " " + path);
        }
    }

    private void signIn(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String user = req.getHeader("username");
        if (StringUtils.isBlank(user)) {
            resp.setHeader("WWW-Authenticate", "SSO realm=\"standin\"");
            error(resp, 401, "sso", "SSO failed", "No SSO user given in the username header.");
        } else if (!ssoPassword.equals(req.getHeader("password"))) {
            resp.setHeader("WWW-Authenticate", "SSO realm=\"standin\"");
            error(resp, 401, "auth", "Sign-in failed", "Wrong SSO password.");
        } else {
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            ObjectNode body = JSON.createObjectNode();
            ObjectNode data = body.putObject("data");
            data.put("accessToken", token).put("state", "Success").put("userId", user).put("authorizedUsing", "ACROLINX_SSO");
            data.putArray("privileges");
            body.putObject("links");
            send(resp, 200, body);
        }
    }

    private void capabilities(HttpServletResponse resp) throws IOException {
        ObjectNode body = JSON.createObjectNode();
        ObjectNode data = body.putObject("data");
        ArrayNode list = data.putArray("guidanceProfiles");
        for (JsonNode profile : profiles) {
            ObjectNode p = list.addObject();
            p.put("id", profile.path("id").asText()).put("displayName", profile.path("displayName").asText());
            p.set("language", profile.path("language"));
            // Goals are always empty, and the content formats are only HTML and TEXT, while a real
            // server lists the goals and formats it is configured with.
            p.putArray("goals");
        }
        data.putArray("contentFormats").add(JSON.createObjectNode().put("id", "HTML")).add(JSON.createObjectNode().put("id", "TEXT"));
        data.putArray("checkTypes").add("batch").add("interactive").add("baseline").add("automated");
        data.putArray("reportTypes").add("scorecard");
        body.putObject("links");
        send(resp, 200, body);
    }

    private void submit(HttpServletRequest req, HttpServletResponse resp, String base) throws IOException {
        JsonNode request;
        try {
            request = JSON.readTree(req.getInputStream());
        } catch (IOException e) {
            error(resp, 400, "validation", "Invalid request", "The body is not valid JSON.");
            return;
        }
        String content = request == null ? null : request.path("content").asText(null);
        if (StringUtils.isBlank(content)) {
            error(resp, 400, "validation", "Invalid request", "The content must not be empty.");
            return;
        }
        String profileId = request.path("checkOptions").path("guidanceProfileId").asText(null);
        JsonNode profile = profiles.get(0);
        if (StringUtils.isNotBlank(profileId)) {
            profile = null;
            for (JsonNode p : profiles) {
                if (profileId.equals(p.path("id").asText())) {
                    profile = p;
                }
            }
            if (profile == null) {
                error(resp, 400, "guidanceProfileDoesntExist", "Unknown guidance profile", "No guidance profile with id " + profileId + ".");
                return;
            }
        }

        Check check = new Check();
        check.id = UUID.randomUUID().toString();
        check.reference = request.path("document").path("reference").asText("");
        check.profileName = profile.path("displayName").asText();
        // There is no language analysis as on a real server: tags are cut out, a few entities
        // decoded, and the only issues are the profile's terms found as runs of words, ignoring
        // case.
        List<String> words = words(content.replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&"));
        check.words = words.size();
        for (JsonNode term : profile.path("terms")) {
            int count = countTerm(words, words(term.asText()));
            if (count > 0) {
                check.termCounts.put(term.asText(), count);
                check.issues += count;
            }
        }
        // Each issue costs five points per hundred words. For example, 2 issues in 40 words give
        // 100 - 1000 / 40 = 75, which is yellow, and an empty text scores 100.
        check.score = check.words == 0 ? 100 : (int) Math.max(0, Math.round(100 - 100.0 * 5 * check.issues / check.words));
        check.status = check.score >= 80 ? "green" : check.score >= 50 ? "yellow" : "red";
        checks.put(check.id, check);

        ObjectNode body = JSON.createObjectNode();
        body.putObject("data").put("id", check.id);
        body.putObject("links").put("result", base + CHECKS + "/" + check.id);
        send(resp, 201, body);
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            words.add(m.group().toLowerCase(Locale.ROOT));
        }
        return words;
    }

    /** Counts where the term's words appear in a row among the text's words. */
    private static int countTerm(List<String> words, List<String> term) {
        int count = 0;
        for (int i = 0; !term.isEmpty() && i + term.size() <= words.size(); i++) {
            if (words.subList(i, i + term.size()).equals(term)) {
                count++;
            }
        }
        return count;
    }

    private void poll(HttpServletResponse resp, Check check, String base) throws IOException {
        if (check == null) {
            error(resp, 404, "client", "Check not found", "No check with this id.");
            return;
        }
        ObjectNode body = JSON.createObjectNode();
        // The check is already finished on submission. The first poll therefore always answers 202
        // with a fixed 50 percent, and every later poll gives the result, whereas a real server
        // reports its actual progress.
        if (check.polled.compareAndSet(false, true)) {
            body.putObject("progress").put("retryAfter", 1).put("percent", 50).put("message", "Checking");
            body.putObject("links").put("result", base + CHECKS + "/" + check.id);
            resp.setHeader("Retry-After", "1");
            send(resp, 202, body);
            return;
        }
        ObjectNode data = body.putObject("data").put("id", check.id);
        ObjectNode quality = data.putObject("quality").put("score", check.score).put("status", check.status);
        quality.putArray("scoresByGoal");
        data.putObject("counts").put("words", check.words).put("issues", check.issues);
        data.putObject("reports").putObject("scorecard").put("link", base + "/output/" + check.id + "/scorecard.html");
        body.putObject("links");
        send(resp, 200, body);
    }

    private void scorecard(HttpServletResponse resp, Check check) throws IOException {
        if (check == null) {
            resp.sendError(404);
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Scorecard</title></head><body>\n")
                .append("<h1>Scorecard</h1>\n<ul>\n")
                .append("<li>Document: ").append(escape(check.reference)).append("</li>\n")
                .append("<li>Guidance profile: ").append(escape(check.profileName)).append("</li>\n")
                .append("<li>Score: ").append(check.score).append(" (").append(check.status).append(")</li>\n")
                .append("<li>Words: ").append(check.words).append("</li>\n</ul>\n")
                .append("<table>\n<tr><th>Term</th><th>Count</th></tr>\n");
        for (Map.Entry<String, Integer> e : check.termCounts.entrySet()) {
            html.append("<tr><td>").append(escape(e.getKey())).append("</td><td>").append(e.getValue()).append("</td></tr>\n");
        }
        html.append("</table>\n</body></html>\n");
        resp.setContentType("text/html;charset=UTF-8");
        resp.setHeader("Content-Security-Policy", "sandbox allow-scripts; default-src 'self'");
        resp.getWriter().write(html.toString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static void error(HttpServletResponse resp, int status, String type, String title, String detail) throws IOException {
        ObjectNode body = JSON.createObjectNode();
        body.putObject("error").put("type", type).put("title", title).put("detail", detail).put("status", status);
        body.putObject("links");
        send(resp, status, body);
    }

    private static void send(HttpServletResponse resp, int status, JsonNode body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(JSON.writeValueAsString(body));
    }
}
