package com.valsanor.bolt.webhook.interceptor;

import com.valsanor.bolt.webhook.interceptor.filter.AuthenticationFilter;
import com.valsanor.bolt.webhook.interceptor.rs.RemediateApiRestService;
import com.valsanor.bolt.webhook.interceptor.rs.WebHookInterceptorRestService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;
import com.valsanor.common.utils.StringUtils;

import jakarta.servlet.DispatcherType;

import java.util.EnumSet;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class WebhookInterceptorModule extends BaseModule {

    private static final int GITHUB_WEB_HOOK_EVENT_LISTENER_PORT_DEFAULT = 4567;

    private static final String WS_API_SECRET_KEY = "bolt.ws.api.secret";
    private static final String WS_API_SECRET_ENV_VAR_NAME = "WS_API_SECRET";

    /**
     * The constructor always overwrites this value. The port is read only when startServer builds
     * the server, so changing it later does not move a running server.
     */
    private int listenPort = 4567;
    private IocContainer ioc;
    private Logger logger;
    private String wsApiSecret;
    /**
     * Volatile because startServer sets it on the running thread while stop reads it from another;
     * it stays null until the server is built.
     */
    private volatile Server server;


    public WebhookInterceptorModule(ModuleHandler moduleHandler, IocContainer ioc) {
        this(moduleHandler, ioc, GITHUB_WEB_HOOK_EVENT_LISTENER_PORT_DEFAULT);
    }

    public WebhookInterceptorModule(ModuleHandler moduleHandler, IocContainer ioc, int listenerPort) {
        super(moduleHandler);
        this.ioc = ioc;
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(WebhookInterceptorModule.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        // Looked up under WS_API_SECRET_KEY, with WS_API_SECRET_ENV_VAR_NAME also given; a null or
        // blank result means no authentication filter is installed.
        this.wsApiSecret = config.getString(WS_API_SECRET_KEY, null, WS_API_SECRET_ENV_VAR_NAME);
        this.listenPort = listenerPort;
    }

    public int getListenPort() {
        return listenPort;
    }

    public void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }

    @Override
    public void init() {
    }

    /**
     * Start the Web Server and listen for GitHub events
     */
    @Override
    protected void runModule() {

        startServer();
    }

    /**
     * Notify the module handler that this module stopped
     */
    @Override
    public void stop() {

        // Reading the field once keeps the null check and the stop call on the same reference.
        Server runningServer = server;
        if (runningServer != null) {
            try {
                runningServer.stop();
            } catch (Exception ex) {
                // ignore, the module is stopping anyway
            }
        }
        // Skipped when there is no handler; otherwise the notice is sent even when stopping the
        // server threw.
        if (moduleHandler != null) {
            moduleHandler.moduleStopped(this);
        }
    }

    private void startServer() {
        Server server = new Server(listenPort);
        // Set before start, so a stop that arrives during startup can already reach the server.
        this.server = server;
        ResourceConfig resourceConfig = new ResourceConfig();
        resourceConfig.register(new WebHookInterceptorRestService(ioc));
        resourceConfig.register(new RemediateApiRestService(ioc));
        ServletContainer servletContainer = new ServletContainer(resourceConfig);
        ServletHolder entityBrowser = new ServletHolder(servletContainer);
        // Option flags 0 build the context without session or security handling.
        ServletContextHandler servletContextHandler = new ServletContextHandler(0);
        servletContextHandler.setContextPath("/");
        servletContextHandler.addServlet(entityBrowser, "/*");
        if(StringUtils.isNotBlankOrWhitespace(wsApiSecret)) {
            FilterHolder holder = new FilterHolder(new AuthenticationFilter(wsApiSecret, this.logger));
            holder.setName("Authentication-filter");
            // Registered for REQUEST dispatches only, so the webhook endpoints outside /remediate/
            // pass unfiltered.
            servletContextHandler.addFilter(holder, "/remediate/*", EnumSet.of(DispatcherType.REQUEST));
        }
        server.setHandler(servletContextHandler);

        // Hide the server version in HTTP responses
        for(Connector connector : server.getConnectors()) {
            for (ConnectionFactory connectionFactory : connector.getConnectionFactories()) {
                if(connectionFactory instanceof HttpConnectionFactory) {
                    ((HttpConnectionFactory)connectionFactory).getHttpConfiguration().setSendServerVersion(false);
                }
            }
        }

        try {
            server.start();
            // The handler is told only after start has returned, so it hears of a server that is
            // already listening.
            if (moduleHandler != null) {
                moduleHandler.moduleRunning(this);
            }
            // join blocks this thread until the server stops, for example through stop.
            server.join();
        } catch (Exception ex) {
            // Any failure in start or join ends the whole process with status 1.
            System.exit(1);
        } finally {
            // Runs once join returns after a normal stop, and releases the server's resources.
            server.destroy();
        }
    }
}
