/*
 * Binds application.scheduling.poolSize and uses it to build the task scheduler that Spring's
 * scheduling infrastructure runs scheduled jobs on. When no positive size is bound, init derives
 * one from the processor count, clamped between 10 and 20. configureTasks then creates and
 * initializes a ThreadPoolTaskScheduler of that size, with threads prefixed tsi-scheduler-, and
 * registers it.
 */
package com.ixrovo.comm.server.config;

import javax.annotation.PostConstruct;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Data
@Configuration
@ConfigurationProperties(prefix= "application.scheduling")
public class SchedulingConfig implements SchedulingConfigurer {

	private static final Logger log = LoggerFactory.getLogger(SchedulingConfig.class);

	/**
	 * Zero or below means derive it in init; a positive bound value is used as is, without the 10
	 * to 20 bounds.
	 */
	private int poolSize = 0;
	private final int MIN_POOL_SIZE = 10;
	private final int MAX_POOL_SIZE = 20;

	@PostConstruct
	private void init() {
		if(poolSize <= 0) {
			int availableProcessors = Runtime.getRuntime().availableProcessors();
			// With 4 processors this gives max(10, 4) = 10; with 32 processors, min(32, 20) = 20.
			this.poolSize = Math.max(MIN_POOL_SIZE, availableProcessors);
			this.poolSize = Math.min(this.poolSize, MAX_POOL_SIZE);
		}

		MDC.put("filename", "config");
		log.info("[SchedulingConfig] ------------");
		log.info("[SchedulingConfig] poolCore: {} EA.", this.poolSize);
		MDC.clear();
	}

	@Override
	public void configureTasks(ScheduledTaskRegistrar scheduledTaskRegistrar) {
		ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
		threadPoolTaskScheduler.setPoolSize(this.poolSize);
		threadPoolTaskScheduler.setThreadNamePrefix("tsi-scheduler-");
		threadPoolTaskScheduler.initialize();
		scheduledTaskRegistrar.setTaskScheduler(threadPoolTaskScheduler);
	}
}
