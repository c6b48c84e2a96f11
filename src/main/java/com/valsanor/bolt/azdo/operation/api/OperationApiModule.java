/*
 * Runs an embedded Jetty server that serves the Jersey resources under /bolt4azdo/operation, with
 * every request passing AuthorizationFilter first. runModule builds the context, starts the
 * server, reports the module running and then blocks until the server stops; stop shuts the server
 * down and reports the module stopped. The port defaults to 8086 and is read only when runModule
 * creates the server, so it must be set before that.
 */
package com.valsanor.bolt.azdo.operation.api;

import com.valsanor.bolt.azdo.operation.api.filter.AuthorizationFilter;
import com.valsanor.bolt.azdo.operation.api.rs.AzdoIntegrationRestService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;

import jakarta.servlet.DispatcherType;

import java.util.EnumSet;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class OperationApiModule extends BaseModule {
    private static final int DEFAULT_OPERATION_API_LISTENER_PORT = 8086;

    /**
     * Null until runModule creates the server; stop checks for null so it can be called before the
     * server exists.
     */
    private Server jettyServer = null;
    private IocContainer ioc;
    private int listenPort;
    private String contextPath = "/bolt4azdo/operation";
    public OperationApiModule(ModuleHandler moduleHandler, IocContainer ioc, int listenPort) {
        super(moduleHandler);
        this.ioc = ioc;
        this.listenPort = listenPort;
    }

    public OperationApiModule(ModuleHandler moduleHandler, IocContainer ioc) {
        this(moduleHandler, ioc, DEFAULT_OPERATION_API_LISTENER_PORT);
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

    @Override
    protected void runModule() {
        try {
            ContextHandlerCollection handlers = new ContextHandlerCollection();
            handlers.addHandler(buildContext());
            jettyServer = new Server(listenPort);
            jettyServer.setHandler(handlers);
            jettyServer.start();
            // moduleRunning is reported only after start returns without an exception, so the
            // handler never sees a module as running when the server did not start.
            if (moduleHandler != null) {
                moduleHandler.moduleRunning(this);
            }

            // Blocks the calling thread until the server stops, so runModule does not return while
            // the API is serving.
            jettyServer.join();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            jettyServer.destroy();
        }
    }

    @Override
    public void stop() {
        if (jettyServer != null) {
            try {
                jettyServer.stop();
                jettyServer.destroy();
            } catch (Exception e) {
            }
        }
        if (moduleHandler != null) {
            moduleHandler.moduleStopped(this);
        }
    }

    private ContextHandler buildContext() {
        ResourceConfig resourceConfig = new ResourceConfig();


        // Jersey scans the package that holds AzdoIntegrationRestService, so resource classes must
        // live there to be registered.
        resourceConfig.packages(new String[]{AzdoIntegrationRestService.class.getPackage().getName()});
        ServletContainer servletContainer = new ServletContainer(resourceConfig);
        ServletHolder entityBrowser = new ServletHolder(servletContainer);
        ServletContextHandler entityBrowserContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
        entityBrowserContext.setContextPath("/");
        // With the context at root, resources sit under contextPath; for example, a resource path
        // /status is served as /bolt4azdo/operation/status.
        entityBrowserContext.addServlet(entityBrowser, contextPath + "/*");
        FilterHolder holder = new FilterHolder(new AuthorizationFilter());
        holder.setName("Authorization-filter");
        // The filter covers every path but only direct REQUEST dispatches, not forwards or
        // includes.
        entityBrowserContext.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));

        return entityBrowserContext;
    }
}
