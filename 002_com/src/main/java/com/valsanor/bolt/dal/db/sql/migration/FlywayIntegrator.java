/*
 * Runs Flyway migrations from a Hibernate Integrator while the session factory is being built,
 * using the DataSource found in the session factory's properties; a missing DataSource or a Spring
 * embedded database skips migration entirely, and disintegrate undoes nothing.
 */
package com.valsanor.bolt.dal.db.sql.migration;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.hibernate.boot.Metadata;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;

public class FlywayIntegrator implements Integrator {
    @Override
    public void integrate(Metadata metadata,
                          SessionFactoryImplementor sessionFactory,
                          SessionFactoryServiceRegistry serviceRegistry) {
        DataSource datasource = (DataSource) sessionFactory.getProperties().get("hibernate.connection.datasource");
        // skip flyway for embedded databases
        if (datasource != null && !(datasource instanceof EmbeddedDatabase)) {
            Flyway flyway = new Flyway();
            flyway.setDataSource(datasource);
            // migrate throws on failure, and nothing here catches it, so the failure propagates
            // out of integrate.
            flyway.migrate();
        }
    }

    @Override
    public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
    }
}
