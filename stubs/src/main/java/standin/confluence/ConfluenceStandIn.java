// Stand-in for Confluence: a small host program. It reads the plugin's atlassian-plugin.xml, gives
// the plugin the host components it imports, scans its components into Spring, and serves its REST
// resources, proxy servlet, web panels and space tools action, with HTTP Basic sign-in of seeded
// users (no password check), seeded spaces and pages, and plain page and space views.
package standin.confluence;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.model.AbstractWebPanel;
import com.k15t.scroll.acrolinx.services.ComponentImporter;
import com.k15t.spark.confluence.ConfluenceSpaceAppAction;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;

public class ConfluenceStandIn {

    private static final String PLUGIN_PACKAGE = "com.k15t.scroll.acrolinx";

    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final Map<String, List<AbstractWebPanel>> webPanels = new HashMap<>();
    private Element descriptor;
    private Server server;

    public static void main(String[] args) throws Exception {
        new ConfluenceStandIn().start(Integer.getInteger("confluence.port", 8090)).join();
    }

    /**
     * Starts Confluence with the plugin on the port (0 for any free one) and returns the server.
     */
    public Server start(int port) throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        for (Field field : ComponentImporter.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(ComponentImport.class)) {
                context.registerBean(field.getType());
            }
        }
        context.scan(PLUGIN_PACKAGE);
        context.refresh();
        context.getBean(PluginAccessor.class).install(new Plugin(descriptor.getAttribute("key"),
                new PluginInformation(element(descriptor, "version").getTextContent())));
        ConfluenceActionSupport.addI18nBundle(element(descriptor, "resource").getAttribute("location"));
        seed();

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addFilter(new FilterHolder(new SignInFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        Element rest = element(descriptor, "rest");
        handler.addServlet(new ServletHolder(new ServletContainer(restResources(element(rest, "package").getTextContent()))),
                "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        Element servlet = element(descriptor, "servlet");
        handler.addServlet(new ServletHolder((Servlet) create(servlet.getAttribute("class"))),
                "/plugins/servlet" + element(servlet, "url-pattern").getTextContent());
        // Only the first web-panel, servlet, action, web-item and resource element of the
        // descriptor is read, because element takes item 0. Any conditions on them are ignored,
        // whereas Confluence loads every module and evaluates its conditions.
        Element webPanel = element(descriptor, "web-panel");
        webPanels.computeIfAbsent(webPanel.getAttribute("location"), location -> new ArrayList<>())
                .add((AbstractWebPanel) create(webPanel.getAttribute("class")));
        Element action = element(descriptor, "action");
        handler.addServlet(new ServletHolder(new ActionServlet(action.getAttribute("class"))),
                ((Element) action.getParentNode()).getAttribute("namespace") + "/" + action.getAttribute("name") + ".action");
        handler.addServlet(new ServletHolder(new PageServlet()), "/pages/*");
        handler.addServlet(new ServletHolder(new SpaceServlet()), "/display/*");
        server.setHandler(handler);
        server.start();
        context.getBean(SettingsManager.class).getGlobalSettings().setBaseUrl("http://localhost:" + connector.getLocalPort());
        return server;
    }

    public void stop() throws Exception {
        server.stop();
        context.close();
    }

    public <T> T getComponent(Class<T> type) {
        return context.getBean(type);
    }

    private static Element element(Element parent, String tagName) {
        return (Element) parent.getElementsByTagName(tagName).item(0);
    }

    private Object create(String className) throws ClassNotFoundException {
        return context.getAutowireCapableBeanFactory().createBean(Class.forName(className));
    }

    private ResourceConfig restResources(String packageName) throws ClassNotFoundException {
        ResourceConfig resourceConfig = new ResourceConfig().register(JacksonFeature.class).register(new JsonAnswers())
                .property(ServerProperties.WADL_FEATURE_DISABLE, true);
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        for (BeanDefinition resource : scanner.findCandidateComponents(packageName)) {
            resourceConfig.registerInstances(create(resource.getBeanClassName()));
        }
        return resourceConfig;
    }

    private void seed() {
        UserAccessor userAccessor = context.getBean(UserAccessor.class);
        userAccessor.createGroup("confluence-administrators");
        userAccessor.createGroup("acrolinx-users");
        userAccessor.createUser("admin", "confluence-administrators", "acrolinx-users");
        userAccessor.createUser("alice", "acrolinx-users");
        userAccessor.createUser("bob");

        SpaceManager spaceManager = context.getBean(SpaceManager.class);
        PageManager pageManager = context.getBean(PageManager.class);
        Space doc = new Space("DOC", "Documentation");
        Space team = new Space("TEAM", "Team");
        spaceManager.saveSpace(doc);
        spaceManager.saveSpace(team);
        pageManager.savePage(new Page(1001, doc, "Installation", "<p>To install the tool, simply run the installer. "
                + "It is very easy to utilize.</p>"));
        pageManager.savePage(new Page(1002, doc, "Configuration", "<p>Open the settings and enter the address of the server. "
                + "Save the settings when you are done.</p>"));
        Page roadmap = new Page(1003, doc, "Roadmap", "<p>We leverage our synergy to build a world-class product.</p>");
        roadmap.setViewers(Collections.singleton("admin"));
        pageManager.savePage(roadmap);
        pageManager.savePage(new Page(2001, team, "Meeting notes", "<p>Eigentlich war das Treffen halt kurz.</p>"));
    }

    private String webPanelsHtml(Map<String, Object> webPanelContext) {
        StringBuilder html = new StringBuilder();
        // Only panels at atl.header are rendered, on both page and space views. Panels at any
        // other location are registered but never shown, unlike Confluence, which renders many
        // locations.
        webPanels.getOrDefault("atl.header", Collections.emptyList()).forEach(panel -> html.append(panel.getHtml(webPanelContext)));
        return html.toString();
    }

    private static void write(HttpServletResponse response, int status, String title, String head, String body) throws IOException {
        response.setStatus(status);
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + StringEscapeUtils.escapeHtml4(title)
                + "</title>\n" + head + "</head>\n<body><h1>" + StringEscapeUtils.escapeHtml4(title) + "</h1>\n" + body + "\n</body></html>\n");
    }

    /**
     * The plugin's REST resources answer in JSON, whatever type the request asks for.
     */
    @PreMatching
    private static class JsonAnswers implements ContainerRequestFilter {
        @Override
        public void filter(ContainerRequestContext request) {
            request.getHeaders().putSingle(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON);
        }
    }

    /**
     * Signs the user of HTTP Basic credentials in; the password is not checked.
     */
    private class SignInFilter implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void destroy() {
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            String authorization = StringUtils.defaultString(request.getHeader("Authorization"));
            String credentials = authorization.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8) : "";
            ConfluenceUser user = context.getBean(UserAccessor.class).getUserByName(StringUtils.substringBefore(credentials, ":"));
            // Every path, the plugin's REST and servlet paths included, needs a known user name.
            // There is no anonymous access and no login page as in Confluence, only a Basic
            // challenge.
            if (user == null) {
                ((HttpServletResponse) res).setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
                ((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            AuthenticatedUserThreadLocal.set(user);
            StaticHttpContext.setRequest(request);
            try {
                chain.doFilter(req, res);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
                StaticHttpContext.setRequest(null);
                RequestCacheThreadLocal.getRequestCache().clear();
            }
        }
    }

    /**
     * GET /pages/viewpage.action?pageId=ID shows a page; POST /pages/editpage.action?pageId=ID
     * with a body parameter saves a new version of it.
     */
    private class PageServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            AbstractPage page = context.getBean(PageManager.class).getAbstractPage(NumberUtils.toLong(request.getParameter("pageId"), -1));
            if (page == null || !context.getBean(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
                write(response, HttpServletResponse.SC_NOT_FOUND, "Page not found", "", "");
            } else if ("POST".equals(request.getMethod()) && "/editpage.action".equals(request.getPathInfo())) {
                // Saving needs only view permission, with no edit permission check, draft or
                // history as in Confluence. The body is replaced in place and the version number
                // raised by one.
                page.setBodyAsString(request.getParameter("body"));
                page.setVersion(page.getVersion() + 1);
                response.sendRedirect("/pages/viewpage.action?pageId=" + page.getId());
            } else {
                ConfluenceActionSupport action = new ConfluenceActionSupport();
                action.setWebInterfaceContext(new WebInterfaceContext(page));
                write(response, HttpServletResponse.SC_OK, page.getTitle(), webPanelsHtml(Collections.singletonMap("action", action)),
                        "<p>Version " + page.getVersion() + " in space " + page.getSpaceKey() + "</p>\n" + page.getBodyAsString());
            }
        }
    }

    /**
     * GET /display/KEY shows a space with its pages and its space tools tab.
     */
    private class SpaceServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String spaceKey = StringUtils.removeStart(request.getPathInfo(), "/");
            Space space = context.getBean(SpaceManager.class).getSpace(spaceKey);
            if (space == null) {
                write(response, HttpServletResponse.SC_NOT_FOUND, "Space not found", "", "");
                return;
            }
            StringBuilder body = new StringBuilder("<ul>\n");
            for (Page page : context.getBean(PageManager.class).getPages(space, true)) {
                if (context.getBean(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
                    body.append("<li><a href=\"/pages/viewpage.action?pageId=").append(page.getId()).append("\">")
                            .append(StringEscapeUtils.escapeHtml4(page.getTitle())).append("</a></li>\n");
                }
            }
            Element webItem = element(descriptor, "web-item");
            // The link's $spaceKey is filled in by plain text replacement rather than template
            // rendering, and the web item's section and conditions are not read.
            body.append("</ul>\n<p>Space tools: <a id=\"").append(element(webItem, "link").getAttribute("linkId")).append("\" href=\"")
                    .append(element(webItem, "link").getTextContent().replace("$spaceKey", spaceKey)).append("\">")
                    .append(ConfluenceActionSupport.getTextStatic(element(webItem, "label").getAttribute("key"))).append("</a></p>");
            write(response, HttpServletResponse.SC_OK, space.getName(), webPanelsHtml(Collections.singletonMap("spacekey", spaceKey)),
                    body.toString());
        }
    }

    /**
     * Runs the space tools action for the space of the key parameter: its success shows the view
     * from the plugin's resources; any other result, a page saying the user is not permitted.
     */
    private class ActionServlet extends HttpServlet {
        private final String actionClass;

        private ActionServlet(String actionClass) {
            this.actionClass = actionClass;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            ConfluenceSpaceAppAction action;
            try {
                action = (ConfluenceSpaceAppAction) create(actionClass);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            action.setKey(request.getParameter("key"));
            // Any result other than success gives a 403 page, where Confluence maps each result as
            // the action's configuration in the descriptor says. Only GET is served.
            if (!"success".equals(action.index())) {
                write(response, HttpServletResponse.SC_FORBIDDEN, "Not permitted", "", "<p>You are not permitted to view this page.</p>");
                return;
            }
            try (InputStream view = getClass().getResourceAsStream(action.getSparkResourcePath() + "/index.html")) {
                response.setContentType("text/html;charset=UTF-8");
                response.getWriter().write(new Scanner(view, "UTF-8").useDelimiter("\\A").next());
            }
        }
    }
}
