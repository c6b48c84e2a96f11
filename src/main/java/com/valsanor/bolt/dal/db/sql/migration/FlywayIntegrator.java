/*
 * Runs Flyway migrations against the application's DataSource as a Hibernate integrator, so
 * migrations happen while the session factory is being built. A missing data source or a Spring
 * embedded database skips migration entirely. Teardown does nothing.
 */
package com.valsanor.bolt.dal.db.sql.migration;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.spi.BootstrapContext;
import org.hibernate.cfg.Environment;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;

/**
 * Run DB migrations in Flyway as part of the Hibernate EntityManager bootstrapping process.
 */
public class FlywayIntegrator implements Integrator {

	@Override
	public void integrate(Metadata metadata, BootstrapContext bootstrapContext,
						  SessionFactoryImplementor sessionFactory)
	{
		// The cast assumes the property, when present, holds a DataSource; any other value type
		// throws ClassCastException here and aborts the bootstrap.
		DataSource dataSource = (DataSource) sessionFactory.getProperties().get(Environment.DATASOURCE);

		// Don't run Flyway with an embedded data source
		if (dataSource != null && !(dataSource instanceof EmbeddedDatabase)) {
			Flyway flyway = new Flyway();

			flyway.setDataSource(dataSource);

			// Any FlywayException from migrate is not caught, so a failed migration propagates out
			// of integrate.
			flyway.migrate();
		}
	}

	@Override
	public void disintegrate(SessionFactoryImplementor sessionFactoryImplementor,
							 SessionFactoryServiceRegistry sessionFactoryServiceRegistry)
	{

	}
}
