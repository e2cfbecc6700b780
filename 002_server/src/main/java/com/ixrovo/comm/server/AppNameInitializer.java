/*
 * Appends the configured server id to the application name and to the Hikari pool name, and writes
 * both back as JVM system properties while the context is being initialized.
 */
package com.ixrovo.comm.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

public class AppNameInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext>
{
	private static final Logger log = LoggerFactory.getLogger(AppNameInitializer.class);

	@Override
	public void initialize(ConfigurableApplicationContext context) {
		try {
			String applicationName = "";
			String poolName = "";

			Environment env = context.getEnvironment();

			String appName = env.getProperty("spring.application.name", "tsi-comm-server");
			String serverId = env.getProperty("application.cvim-server.server-id", "0");
			// With neither property set, appName is "tsi-comm-server" and serverId "0", which
			// gives "tsi-comm-server-0" and the pool "pool-tsi-comm-server-0".
			applicationName = appName + "-" + serverId;
			poolName = "pool-" + appName + "-" + serverId;

			System.setProperty("spring.application.name", applicationName);
			System.setProperty("spring.datasource.hikari.pool-name", poolName);
		}
		catch (Exception e) {
			// A failure is only logged, so the context starts with its unsuffixed names.
			log.error("Error during context initialization: {}", e.getMessage());
		}
	}
}
