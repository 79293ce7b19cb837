// Stand-in host (not Jenkins): HTTP dispatch to root actions, sign-in and Jelly views, plainly.
package stubs.host;

import hudson.ExtensionList;
import hudson.model.RootAction;
import hudson.model.User;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.SecurityRealm;
import hudson.security.csrf.CrumbIssuer;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.TagLibrary;
import org.apache.commons.jelly.TagSupport;
import org.apache.commons.jelly.XMLOutput;
import org.jenkinsci.plugins.oic.OicCredentials;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.interceptor.RequirePOST;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import stubs.Settings;
import tools.jackson.databind.JsonNode;

/**
 * Serves each RootAction at /URLNAME/: the folder calls doIndex, /URLNAME/NAME calls doNAME, and
 * a @RequirePOST method refuses other methods with 405. A session signs in at /login with user
 * name and password against the token stand-in, keeps the token as the user's OicCredentials and
 * then runs as the token's subject. A refused permission sends an anonymous browser to /login.
 */
final class Web extends HttpServlet {
    private static final String TOKEN_ENDPOINT =
            "http://keycloak:8080/realms/dateninfrastruktur/protocol/openid-connect/token";
    private final HttpClient http = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Object user = request.getSession(true).getAttribute("user");
        // The signed-in user gets only the authenticated authority and no groups, instead of an
        // Authentication built by the configured SecurityRealm.
        Authentication auth = user == null ? jenkins.model.Jenkins.ANONYMOUS2
                : new UsernamePasswordAuthenticationToken(user, null, List.of(SecurityRealm.AUTHENTICATED_AUTHORITY2));
        CrumbIssuer.CURRENT.set(request);
        try (ACLContext ignored = ACL.as2(auth)) {
            route(new Request(request), new Response(response), auth);
        } catch (Exception failure) {
            if (!response.isCommitted()) response.sendError(500, "Interner Fehler");
            failure.printStackTrace();
        } finally {
            CrumbIssuer.CURRENT.remove();
        }
    }

    private void route(Request req, Response res, Authentication auth) throws Exception {
        String path = req.getRequestURI().substring(req.getContextPath().length());
        if (path.equals("/")) {
            res.sendRedirect(req.getContextPath() + "/data-delivery/");
            return;
        }
        if (path.equals("/login")) {
            login(req, res);
            return;
        }
        if (path.equals("/logout")) {
            req.getSession().invalidate();
            res.sendRedirect(req.getContextPath() + "/login");
            return;
        }
        // Dispatch is far narrower than Stapler's: the first segment picks a RootAction and at
        // most one more segment names a doXxx method, while getters, views and deeper paths are
        // not traversed and give 404.
        String[] parts = path.substring(1).split("/", 2);
        for (RootAction action : ExtensionList.lookup(RootAction.class)) {
            if (!action.getUrlName().equals(parts[0])) continue;
            if (parts.length == 1) {
                res.sendRedirect(req.getContextPath() + path + "/");
                return;
            }
            String name = parts[1].isEmpty() ? "Index"
                    : Character.toUpperCase(parts[1].charAt(0)) + parts[1].substring(1);
            Method method = find(action.getClass(), "do" + name);
            if (method == null || parts[1].contains("/")) {
                res.sendError(404);
            } else if (method.isAnnotationPresent(RequirePOST.class) && !"POST".equals(req.getMethod())) {
                res.sendError(405, "POST erforderlich");
            } else {
                try {
                    method.invoke(action, req, res);
                } catch (InvocationTargetException failure) {
                    if (!(failure.getCause() instanceof AccessDeniedException)) throw failure;
                    if (auth != jenkins.model.Jenkins.ANONYMOUS2) {
                        res.sendError(403);
                    } else {
                        res.sendRedirect(req.getContextPath() + "/login?from="
                                + URLEncoder.encode(req.getRequestURI(), StandardCharsets.UTF_8));
                    }
                }
            }
            return;
        }
        res.sendError(404);
    }

    private static Method find(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 2
                    && method.getParameterTypes()[0] == StaplerRequest2.class) return method;
        }
        return null;
    }

    private void login(Request req, Response res) throws Exception {
        String from = req.getParameter("from");
        if (from == null || !from.startsWith("/") || from.startsWith("//")) from = "/data-delivery/";
        String message = "";
        if ("POST".equals(req.getMethod())) {
            // Sign-in posts the user name and password straight to the token endpoint as a
            // password grant, rather than redirecting the browser to the provider as an OpenID
            // Connect sign-in does.
            HttpResponse<String> answer = http.send(HttpRequest.newBuilder(URI.create(TOKEN_ENDPOINT))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("grant_type=password&client_id=jenkins-delivery"
                            + "&username=" + URLEncoder.encode(String.valueOf(req.getParameter("username")), StandardCharsets.UTF_8)
                            + "&password=" + URLEncoder.encode(String.valueOf(req.getParameter("password")), StandardCharsets.UTF_8)))
                    .build(), HttpResponse.BodyHandlers.ofString());
            if (answer.statusCode() == 200) {
                JsonNode token = Settings.JSON.readTree(answer.body());
                String access = token.path("access_token").asString();
                JsonNode claims = Settings.JSON.readTree(Base64.getUrlDecoder().decode(access.split("\\.")[1]));
                String subject = claims.path("sub").asString();
                User.get(subject).addProperty(new OicCredentials(access,
                        System.currentTimeMillis() + token.path("expires_in").asLong() * 1000));
                req.changeSessionId();
                req.getSession().setAttribute("user", subject);
                res.sendRedirect(req.getContextPath() + from);
                return;
            }
            message = answer.statusCode() == 401 ? "Anmeldung fehlgeschlagen." : "Anmeldedienst nicht erreichbar.";
            res.setStatus(401);
        }
        res.setContentType("text/html;charset=UTF-8");
        PrintWriter out = res.getWriter();
        out.print("<!DOCTYPE html><html lang='de'><head><meta charset='utf-8'><title>Anmelden</title></head><body>"
                + "<h1>Anmelden (Stand-in)</h1><p>" + message + "</p><form method='post' action='"
                + req.getContextPath() + "/login'><input type='hidden' name='from' value='" + escape(from) + "'>"
                + "<label>Benutzername <input name='username' autocomplete='username'></label> "
                + "<label>Passwort <input name='password' type='password' autocomplete='current-password'></label> "
                + "<button type='submit'>Anmelden</button></form></body></html>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    /** The request as the plugin sees it: getView renders a Jelly view stored beside it's class. */
    static final class Request extends HttpServletRequestWrapper implements StaplerRequest2 {
        Request(HttpServletRequest request) {
            super(request);
        }

        @Override
        public RequestDispatcher getView(Object it, String name) throws IOException {
            // A view is looked up only beside the object's own class, under its simple name,
            // whereas Stapler also searches superclasses.
            URL view = it.getClass().getResource(it.getClass().getSimpleName() + "/" + name);
            if (view == null) throw new IOException("No view " + name + " for " + it.getClass());
            return new RequestDispatcher() {
                @Override
                public void forward(ServletRequest request, ServletResponse response) throws IOException {
                    render(view, it, (HttpServletRequest) request, response);
                }

                @Override
                public void include(ServletRequest request, ServletResponse response) throws IOException {
                    render(view, it, (HttpServletRequest) request, response);
                }
            };
        }
    }

    static final class Response extends HttpServletResponseWrapper implements StaplerResponse2 {
        Response(HttpServletResponse response) {
            super(response);
        }
    }

    static void render(URL view, Object it, HttpServletRequest request, ServletResponse response) throws IOException {
        JellyContext context = new JellyContext();
        // Only the /lib/layout library, with its two tags, is registered here; no other Jenkins
        // tag library is available to a view.
        context.registerTagLibrary("/lib/layout", new Layout());
        for (String name : Collections.list(request.getAttributeNames())) {
            context.setVariable(name, request.getAttribute(name));
        }
        context.setVariable("it", it);
        context.setVariable("app", jenkins.model.Jenkins.get());
        context.setVariable("request", request);
        context.setVariable("rootURL", request.getContextPath());
        response.setContentType("text/html;charset=UTF-8");
        try {
            XMLOutput out = XMLOutput.createXMLOutput(response.getWriter(), true);
            context.runScript(view, out);
            out.flush();
        } catch (Exception failure) {
            throw new IOException("View " + view + " failed", failure);
        }
    }

    /** The /lib/layout tags the views use: layout (the page) and main-panel (its content). */
    public static final class Layout extends TagLibrary {
        Layout() {
            registerTag("layout", Page.class);
            registerTag("main-panel", Panel.class);
        }
    }

    /**
     * Page takes only a title and writes a bare page with a sign-out link, without the header,
     * side panel and scripts of the Jenkins layout.
     */
    public static final class Page extends TagSupport {
        private String title = "";

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void doTag(XMLOutput out) throws JellyTagException {
            try {
                out.startElement("html");
                out.startElement("head");
                element(out, "title", title);
                element(out, "style", "body{font-family:sans-serif;margin:2em}table{border-collapse:collapse}"
                        + "td,th{border:1px solid #ccc;padding:.3em}form{margin:.5em 0}");
                out.endElement("head");
                out.startElement("body");
                AttributesImpl link = new AttributesImpl();
                link.addAttribute("", "href", "href", "CDATA", "/logout");
                out.startElement("", "a", "a", link);
                out.write("Abmelden");
                out.endElement("a");
                invokeBody(out);
                out.endElement("body");
                out.endElement("html");
            } catch (SAXException failure) {
                throw new JellyTagException(failure);
            }
        }

        private static void element(XMLOutput out, String name, String text) throws SAXException {
            out.startElement(name);
            out.write(text);
            out.endElement(name);
        }
    }

    public static final class Panel extends TagSupport {
        @Override
        public void doTag(XMLOutput out) throws JellyTagException {
            invokeBody(out);
        }
    }
}
