/*
 * Supplies thread pools for asynchronous work: two named executors, queueJobExecutor and
 * dbmsJobExecutor, plus the default async executor. All three are built by getDefaultExecutor with
 * core size n, max size 2n and a queue of 2000. init first raises poolCore to at least max(8,
 * processors), and the executors take their size from it.
 */
package com.ixrovo.comm.server.config;

import java.util.concurrent.Executor;

import javax.annotation.PostConstruct;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.AsyncConfigurerSupport;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Data
@EqualsAndHashCode(callSuper = true)
public class ThreadPoolInitializer extends AsyncConfigurerSupport {

	private static final Logger log = LoggerFactory.getLogger(ThreadPoolInitializer.class);

	private int poolCore = 0;

	@PostConstruct
	private void init() {
		// Despite the name this is a floor: 4 processors give 8, 16 processors give 16.
		final int MAX_CORE = Math.max(8, Runtime.getRuntime().availableProcessors());

		if (this.poolCore <= 0) {
			this.poolCore = MAX_CORE;
		}

		// Raises any smaller value to MAX_CORE; a larger configured value, such as 32 when
		// MAX_CORE is 8, is kept.
		if(this.poolCore < MAX_CORE) {
			this.poolCore = MAX_CORE;
		}

		MDC.put("filename", "config");
		log.info("[ThreadPoolInitializer]   availableProcessors: {}", MAX_CORE);
		log.info("[ThreadPoolInitializer]        threadPoolCore: {}", this.poolCore);
		MDC.clear();
	}

	/**
	 * Returns an executor that is not yet initialized, so callers set their thread-name prefix and
	 * call initialize themselves. Threads beyond the core size start only once the 2000-slot queue
	 * is full.
	 */
	public ThreadPoolTaskExecutor getDefaultExecutor(int poolSize) {
		final int QUEUE_SIZE = 2000;
		final ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
		threadPoolTaskExecutor.setCorePoolSize(poolSize);
		threadPoolTaskExecutor.setMaxPoolSize(poolSize * 2);
		threadPoolTaskExecutor.setQueueCapacity(QUEUE_SIZE);
		return threadPoolTaskExecutor;
	}

	@Bean(name = "queueJobExecutor")
	public Executor getQueueJobExecutor() {
		ThreadPoolTaskExecutor threadPoolTaskExecutor = getDefaultExecutor(this.poolCore);
		threadPoolTaskExecutor.setThreadNamePrefix("tsi-queue-pool-");
		threadPoolTaskExecutor.initialize();
		return threadPoolTaskExecutor;
	}

	@Bean(name= "dbmsJobExecutor")
	public Executor getDbmsJobExecutor() {
		ThreadPoolTaskExecutor threadPoolTaskExecutor = getDefaultExecutor(this.poolCore);
		threadPoolTaskExecutor.setThreadNamePrefix("tsi-dbms-pool-");
		threadPoolTaskExecutor.initialize();
		return threadPoolTaskExecutor;
	}

	@Override
	@NotNull
	public Executor getAsyncExecutor() {
		// Doubles poolCore: with poolCore 8 the async pool has 16 core threads and 32 at most.
		ThreadPoolTaskExecutor threadPoolTaskExecutor = getDefaultExecutor(this.poolCore * 2);
		threadPoolTaskExecutor.setThreadNamePrefix("tsi-async-pool-");
		threadPoolTaskExecutor.initialize();
		return threadPoolTaskExecutor;
	}
}
