/*
 * Starts the agent process and drives the whole module lifecycle. It builds the Spring context
 * from AppConfig, records the module version, and gathers every BaseModule bean. A systems-check
 * module, if one exists, is pulled out of that set, so the init, start and stop loops never touch
 * it; it can end the process with exit code 1 both before and after the other modules start. Once
 * the modules are running, a plain HTTP server is opened on healthCheckPort for the health check
 * and the modules. The process then blocks on standard input until it reads a line beginning with
 * "exit", and stops the modules after that.
 */
package com.valsanor.bolt;

import com.valsanor.bolt.module.system.diagnostics.SystemsCheckModule;
import com.valsanor.bolt.ws.connector.request.AgentInfo;
import com.valsanor.common.http.PlainHttpServer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class AppRunner {
    /**
     * Fixed at 9494 unless changed before start() runs; it is protected and static, so code in the
     * same package or a subclass can set it.
     */
    protected static int healthCheckPort=9494;

    private static final String VERSION = "module.version";
    private static final String HEALTH_CHECK_PROPERTIES_DESTINATION = "/HealthCheck.properties";

    public static void main(String[] args) {
        // Clears the JDK's list of authentication schemes that are disabled for HTTPS proxy
        // tunneling. It is set first so it is already in place before any connection is opened.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes","");
        // Run app
        new AppRunner().start();
    }

    private void start() {
        // Starts empty so that the exit-wait loop below runs at least once.
        String data = "";
        
        try {
            // Load Spring context
        	ApplicationContext context = new AnnotationConfigApplicationContext(AppConfig.class);
            // Load logger
            LoggerFactory loggerFactory = context.getBean(LoggerFactory.class);
            Logger logger = loggerFactory.getLogger(AppRunner.class);
            logger.info("Set IOC context");

            try {
                InputStream resourceAsStream = AppRunner.class.getResourceAsStream(HEALTH_CHECK_PROPERTIES_DESTINATION);
                Properties prop = new Properties();
                prop.load(resourceAsStream);
                // Stored in a static field that the health-check response reads later, so it has
                // to be set before the HTTP server starts; if loading fails it keeps whatever
                // value it had.
                AgentInfo.AGENT_VERSION = prop.getProperty(VERSION);
            } catch (Exception ex) {
                logger.warn("Failed to get version for health check",ex);
            }

            // Load Modules
            Map<String, BaseModule> moduleList = context.getBeansOfType(BaseModule.class) ;
            logger.info("Modules created");

            // Generate Startup System Integrity Report
            SystemsCheckModule systemsCheckModule = extractSystemCheckModule(moduleList);
            if (systemsCheckModule != null) {
                systemsCheckModule.init();
                systemsCheckModule.runChecks();
                // First gate: failing it stops the process before any other module is initialized.
                if (systemsCheckModule.shouldPreventControllerFromStarting()) {
                    systemsCheckModule.printStartupTable();
                    logger.error("Startup systems check failed. Exiting...");
                    System.exit(1);
                }

            }
            // Initialize modules
            for (String key : moduleList.keySet()) {
                moduleList.get(key).init();
                logger.info(key +": Module initialized");
            }
            // Start modules
            for (String key : moduleList.keySet()) {
                moduleList.get(key).start();
                logger.info(key +": Module started");
            }
            logger.info("Modules started");
            startHealthCheckHttp(moduleList,healthCheckPort,logger);
            // Generate Startup System Integrity Report
            if (systemsCheckModule != null) {
                // Second run, after every module has started and the HTTP server is up; the table
                // prints whether or not the check passes.
                systemsCheckModule.runChecks();
                if (systemsCheckModule.shouldPreventControllerFromStarting()) {
                    systemsCheckModule.printStartupTable();
                    logger.error("Startup systems check failed. Exiting...");
                    System.exit(1);
                }
                systemsCheckModule.printStartupTable();
            }

            // Wait for exit command
            Scanner scanInput = new Scanner(System.in);
            // Any line that begins with "exit" counts, so "exit now" also ends the wait.
            while (!data.startsWith("exit")) {
                data = scanInput.nextLine();
            }
            scanInput.close();

            // Stop modules
            for (String key : moduleList.keySet()) {
                moduleList.get(key).stop();
                logger.info(key +": Module closed");
            }
            logger.info("Modules closed");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first SystemsCheckModule found and removes it from the given map through the
     * iterator; returns null and leaves the map unchanged if there is none.
     */
    private SystemsCheckModule extractSystemCheckModule(Map<String, BaseModule> moduleList) {
        Iterator<Map.Entry<String, BaseModule>> iter = moduleList.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, BaseModule> entry = iter.next();
            BaseModule module = entry.getValue();
            if (module instanceof SystemsCheckModule) {
                iter.remove();
                return (SystemsCheckModule) module;
            }
        }
        return null;
    }

    /**
     * The server gets the HealthCheck plus every remaining module as handler objects. The returned
     * server is not kept by the caller.
     */
    private PlainHttpServer startHealthCheckHttp(Map<String, BaseModule> moduleList, int port, Logger logger) {
        HealthCheck health = new HealthCheck(moduleList);
        Collection<Object> list = new ArrayList<>();
        list.add(health);
        list.addAll(moduleList.values());
        PlainHttpServer httpServer = new PlainHttpServer(list, port, logger);
        httpServer.init();
        httpServer.start();
        return httpServer;
    }

    protected class HealthCheck
    {
        private Set<String> activeModules;

        public HealthCheck(Map<String, BaseModule> moduleList) {
            // keySet() is a live view of the map, so the list reflects any later change to
            // moduleList.
            activeModules=moduleList.keySet();
        }
        @PlainHttpServer.Path(value = "/service/health-check/version")
        public String healthCheck() throws IOException {
            // Quotes and comma-joins the names, so modules a and b give "a","b". An empty set
            // gives "", which yields activeModules [""].
            String modules="\""+activeModules.stream().collect(Collectors.joining("\",\""))+"\"";

            // Built by string concatenation with no JSON escaping. getLocalHost can throw
            // UnknownHostException, which leaves through the declared IOException.
            String response = "{\"version\":\""+AgentInfo.AGENT_VERSION+"\",\"hostAddress\":\""+InetAddress.getLocalHost().getHostAddress()+"\",\"activeModules\":["+modules+"]}";
            if (StringUtils.isBlank(response)){
                response = "{\"error\": \"error getting health check status\"}";
            }


            return response;
        }
    }


}
