/*
 * Builds and runs an embedded Jetty server on the port given at construction and hands every path
 * to a single Jersey servlet that holds the module's REST resources. runModule calls startServer,
 * which blocks in server.join until the server stops. stop, called from another thread, reads the
 * volatile server field and stops it, which releases join. The module reports its running and
 * stopped states to its ModuleHandler when one is present.
 */
package com.valsanor.bolt.op.webhook.interceptor;

import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.op.webhook.interceptor.filter.WsAuthenticationFilter;
import com.valsanor.bolt.op.webhook.interceptor.rs.BitBucketCloudRestService;
import com.valsanor.bolt.op.webhook.interceptor.rs.ManualScanRestService;
import com.valsanor.bolt.op.webhook.interceptor.rs.RemediateApiRestService;
import com.valsanor.bolt.op.webhook.interceptor.rs.SecurityDashboardPublisherRestService;
import com.valsanor.bolt.op.webhook.interceptor.rs.SyncRepoAttributesRestService;
import com.valsanor.bolt.op.webhook.interceptor.rs.WebHookInterceptorRestService;
import com.valsanor.bolt.service.ScmService;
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

/**
 * Jetty+Jersey receiver of the multi-SCM deployments: SCM webhooks (/payload), the Remediate API
 * (/remediate), manual scans (/api/manual-scan), repository attribute sync
 * (/api/sync-repo-attributes), the security report (/securityReport) and, on Bitbucket Cloud, the
 * app lifecycle (/bb-app).
 */
public class WebhookInterceptorModule extends BaseModule {

    /**
     * Passed to ConfigurationMgr.getString together with the environment variable name below and a
     * null default.
     */
    private static final String WS_API_SECRET_KEY = "bolt.ws.api.secret";
    private static final String WS_API_SECRET_ENV_VAR_NAME = "WS_API_SECRET";

    private int listenPort;
    private IocContainer ioc;
    private Logger logger;
    private String wsApiSecret;
    /**
     * Written by the thread running startServer and read by stop on another thread; volatile lets
     * stop see the new Server without locking.
     */
    private volatile Server server;

    public WebhookInterceptorModule(ModuleHandler moduleHandler, IocContainer ioc, int listenerPort) {
        super(moduleHandler);
        this.ioc = ioc;
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(WebhookInterceptorModule.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        // A null or blank value here means startServer installs no authentication filter.
        this.wsApiSecret = config.getString(WS_API_SECRET_KEY, null, WS_API_SECRET_ENV_VAR_NAME);
        this.listenPort = listenerPort;
    }

    /**
     * Nothing to prepare; all setup happens in startServer when the module runs.
     */
    @Override
    public void init() {
    }

    /**
     * Does not return until the Jetty server stops, so the calling thread is held for the module's
     * whole lifetime.
     */
    @Override
    protected void runModule() {
        startServer();
    }

    @Override
    public void stop() {
        // Copied to a local so the null check and the stop call see the same Server. If runModule
        // has not assigned one yet, only the handler is told.
        Server runningServer = server;
        if (runningServer != null) {
            try {
                // Stopping Jetty makes server.join in startServer return, and its finally block
                // then destroys the server.
                runningServer.stop();
            } catch (Exception ex) {
                // ignore, the module is stopping anyway
            }
        }
        // moduleHandler may be null, so both notifications in this class are guarded.
        if (moduleHandler != null) {
            moduleHandler.moduleStopped(this);
        }
    }

    private void startServer() {
        // Server(port) creates one HTTP connector on listenPort, which the connector loop below
        // later adjusts.
        Server server = new Server(listenPort);
        // Published before start so that stop can reach a server that is still starting.
        this.server = server;
        // Each resource is registered as an instance built with the IoC container, so Jersey
        // serves requests with these objects instead of creating its own.
        ResourceConfig resourceConfig = new ResourceConfig();
        resourceConfig.register(new WebHookInterceptorRestService(ioc));
        resourceConfig.register(new RemediateApiRestService(ioc));
        resourceConfig.register(new ManualScanRestService(ioc));
        resourceConfig.register(new SyncRepoAttributesRestService(ioc));
        resourceConfig.register(new SecurityDashboardPublisherRestService(ioc));
        // The app lifecycle resource needs the data service and key vault, which only the
        // Bitbucket Cloud deployment has.
        if (ioc.get(ScmService.class).getScmType() == ScmType.BITBUCKET_CLOUD) {
            // ScmService is looked up on every start, whatever the deployment, because its type
            // decides this registration.
            resourceConfig.register(new BitBucketCloudRestService(ioc));
        }
        ServletContainer servletContainer = new ServletContainer(resourceConfig);
        ServletHolder entityBrowser = new ServletHolder(servletContainer);
        // Option 0 turns off both sessions and security handling for this context.
        ServletContextHandler servletContextHandler = new ServletContextHandler(0);
        servletContextHandler.setContextPath("/");
        servletContextHandler.addServlet(entityBrowser, "/*");
        // A blank or whitespace-only secret installs no filter, so /remediate requests reach the
        // resource directly.
        if (StringUtils.isNotBlankOrWhitespace(wsApiSecret)) {
            FilterHolder holder = new FilterHolder(new WsAuthenticationFilter(wsApiSecret, this.logger));
            holder.setName("Authentication-filter");
            servletContextHandler.addFilter(holder, "/remediate/*", EnumSet.of(DispatcherType.REQUEST));
        }
        // Set before start, since Jetty starts the handler tree together with the server.
        server.setHandler(servletContextHandler);

        // Hide the server version in HTTP responses
        for (Connector connector : server.getConnectors()) {
            // Each HttpConnectionFactory carries its own HttpConfiguration, so every one found is
            // changed and other factory types are skipped.
            for (ConnectionFactory connectionFactory : connector.getConnectionFactories()) {
                if (connectionFactory instanceof HttpConnectionFactory) {
                    ((HttpConnectionFactory) connectionFactory).getHttpConfiguration().setSendServerVersion(false);
                }
            }
        }

        try {
            // moduleRunning is reported only after start succeeds, so a failed bind never marks
            // the module as running.
            server.start();
            if (moduleHandler != null) {
                moduleHandler.moduleRunning(this);
            }
            // Blocks here until stop halts the server.
            server.join();
        } catch (Exception ex) {
            logger.error("Failed to start the webhook interceptor server", ex);
            // System.exit does not return, so on this path the finally block does not run; any
            // failure in start or join ends the process with status 1.
            System.exit(1);
        } finally {
            // Reached after join returns normally, that is, after stop; destroy releases the
            // components of the stopped server.
            server.destroy();
        }
    }
}
