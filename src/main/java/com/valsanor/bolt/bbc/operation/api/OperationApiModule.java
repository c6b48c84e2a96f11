/*
 * Runs an embedded Jetty server that hosts Jersey REST resources for operations behind an
 * authorization filter. The constructors only store the handler, container and port. runModule
 * builds the servlet context, starts the server on listenPort and reports the module running to
 * the handler, if there is one. It then blocks in join until the server stops. stop stops and
 * destroys the server, which ends that wait, and then reports the module stopped.
 */
package com.valsanor.bolt.bbc.operation.api;

import com.valsanor.bolt.bbc.operation.api.filter.AuthorizationFilter;
import com.valsanor.bolt.bbc.operation.api.rs.BitbucketCloudAppRestService;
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

public class OperationApiModule extends BaseModule
{
    /**
     * Port used by the two-argument constructor.
     */
    private static final int DEFAULT_OPERATION_API_LISTENER_PORT = 8087;
    private Server jettyServer = null;
    private IocContainer ioc;
    private int listenPort;
    /**
     * Servlet mapping prefix, so with the default port the resources answer on port 8087 under
     * /bolt4bbc/operation/.
     */
    private String contextPath = "/bolt4bbc/operation";

    public OperationApiModule( ModuleHandler moduleHandler, IocContainer ioc, int listenPort
    )
    {
        super( moduleHandler );
        this.ioc = ioc;
        this.listenPort = listenPort;
    }

    public OperationApiModule( ModuleHandler moduleHandler, IocContainer ioc )
    {
        this( moduleHandler, ioc, DEFAULT_OPERATION_API_LISTENER_PORT );
    }

    public int getListenPort()
    {
        return listenPort;
    }

    /**
     * Takes effect only if it is called before runModule creates the server.
     */
    public void setListenPort( int listenPort )
    {
        this.listenPort = listenPort;
    }

    @Override
    public void init()
    {
    }

    @Override
    protected void runModule()
    {
        try
        {
            ContextHandlerCollection handlers = new ContextHandlerCollection();
            handlers.addHandler( buildContext() );

            jettyServer = new Server( listenPort );
            jettyServer.setHandler( handlers );

            jettyServer.start();
            if ( moduleHandler != null )
                moduleHandler.moduleRunning( this );
            // Blocks the thread until the server stops, so runModule returns only after shutdown
            // or a failure.
            jettyServer.join();

        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {

            // Runs after join returns or after an exception, and releases the server's resources.
            jettyServer.destroy();
        }
    }

    @Override
    public void stop()
    {
        if ( jettyServer != null )
        {
            try
            {
                jettyServer.stop();
                jettyServer.destroy();
            }
            catch ( Exception e )
            {
            }
        }
        if ( moduleHandler != null )
            moduleHandler.moduleStopped( this );
    }

    private ContextHandler buildContext()
    {

        ResourceConfig resourceConfig = new ResourceConfig();
        // Registers the resource classes that Jersey finds in the package of
        // BitbucketCloudAppRestService.
        resourceConfig.packages( BitbucketCloudAppRestService.class.getPackage().getName() );
        ServletContainer servletContainer = new ServletContainer( resourceConfig );
        ServletHolder entityBrowser = new ServletHolder( servletContainer );

        ServletContextHandler entityBrowserContext =
                new ServletContextHandler( ServletContextHandler.SESSIONS );
        entityBrowserContext.setContextPath( "/" );
        // The context sits at the root, so the servlet's path comes only from contextPath plus the
        // wildcard.
        entityBrowserContext.addServlet( entityBrowser, contextPath + "/*" );
        FilterHolder holder = new FilterHolder( new AuthorizationFilter() );
        holder.setName( "Authorization-filter" );
        // The filter covers every path, but only on direct requests, not on forwards, includes or
        // error dispatches.
        entityBrowserContext.addFilter( holder, "/*", EnumSet.of( DispatcherType.REQUEST ) );
        return entityBrowserContext;
    }
}
