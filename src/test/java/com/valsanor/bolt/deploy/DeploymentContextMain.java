/*
 * Child-process entry point that OnPremisesStartTest starts through ChildJvm. Everything goes to
 * stdout, because the parent reads the merged stream and parses the KEY=value lines.
 */
package com.valsanor.bolt.deploy;

import com.valsanor.bolt.AppConfig;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.queue.QueueFactory;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Run in a child JVM with BOLT4SCM_HOME=config/&lt;name&gt;: builds the deployment's Spring context the way
 * AppRunner does (AppConfig with the folder's module.xml and service.xml, every module constructed), then builds
 * the REST resources named in the arguments from its IocContainer, as the module that serves them would. Prints
 * what it found, one "KEY=value" line each, and exits 0; a failure to build the context ends it with 2.
 */
public final class DeploymentContextMain {

    private DeploymentContextMain() {
    }

    public static void main(String[] resourceClasses) {
        int status = 0;
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AppConfig.class)) {
            ScmService scmService = context.getBean(ScmService.class);
            // Module names are the bean names of every BaseModule in the context; the tests
            // compare them as a set against the expected modules.
            System.out.println("MODULES=" + String.join(",", context.getBeansOfType(BaseModule.class).keySet()));
            System.out.println("SCM=" + scmService.getScmType());
            System.out.println("ENVIRONMENT=" + scmService.getEnvironmentType());
            System.out.println("QUEUE_FACTORY=" + context.getBean(QueueFactory.class).getClass().getSimpleName());
            IocContainer ioc = context.getBean(IocContainer.class);
            for (String resourceClass : resourceClasses) {
                try {
                    // Each argument must name a class with a public constructor that takes an
                    // IocContainer. A failure is printed as RESOURCE_FAILED and the loop goes on,
                    // so one bad resource does not hide the others and the exit status stays 0.
                    Class.forName(resourceClass).getConstructor(IocContainer.class).newInstance(ioc);
                    System.out.println("RESOURCE=" + resourceClass);
                } catch (Exception e) {
                    System.out.println("RESOURCE_FAILED=" + resourceClass + " " + e);
                    e.printStackTrace(System.out);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            // Status 2 covers any exception from building the context or reading its beans, not
            // only from the constructor.
            status = 2;
        }
        // Flushes before System.exit, so every printed line reaches the parent.
        System.out.flush();
        // modules leave non-daemon threads behind (the health server and consumers are not started here)
        System.exit(status);
    }
}
