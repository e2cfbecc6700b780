/*
 * Sizes and builds the server's thread pool executors: a queue job pool and a dbms job pool, both
 * registered as beans, plus the default executor for @Async methods. init makes poolCore the
 * larger of its configured value and MAX_CORE. MAX_CORE is the processor count, raised to 16 on
 * machines with fewer than 8. Maximum pool size and queue capacity are then twice and four times
 * poolCore. Each executor comes from getDefaultExecutor, gets its own thread name prefix, and is
 * started before it is returned.
 */
package com.ixrovo.comm.server.config;

import java.util.concurrent.Executor;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurerSupport;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Custom thread pool task executor presets
 */
@Configuration
@ConfigurationProperties(prefix = "application.thread-pool")
public class TsiThreadPoolConfig extends AsyncConfigurerSupport {
    private static final Logger log = LoggerFactory.getLogger(TsiThreadPoolConfig.class);

    private int poolCore = 0;
    /**
     * This is read when the object is constructed, and init may then raise it, so its value
     * depends on whether init has run.
     */
    private int MAX_CORE = Runtime.getRuntime().availableProcessors();


    @PostConstruct
    private void init() {
        log.info("[{}] -------------------------", this.getClass().getSimpleName());
        log.info("[{}]   availableProcessors: {}", this.getClass().getSimpleName(), MAX_CORE);

        // For example, 4 processors give 16, while 12 processors stay at 12.
        if(MAX_CORE < 8) MAX_CORE = 16;
        log.info("[{}]              MAX_CORE: {}", this.getClass().getSimpleName(), MAX_CORE);

        log.info("[{}] threadPoolCore before: {}", this.getClass().getSimpleName(), poolCore);
        // poolCore can only grow here: 0 on a 12-processor machine becomes 12, while 40 stays 40.
        if(poolCore < MAX_CORE) {
            poolCore = MAX_CORE;
        }
        log.info("[{}] threadPoolCore .after: {}", this.getClass().getSimpleName(), poolCore);

        log.info("[{}]          CorePoolSize: {} EA.", this.getClass().getSimpleName(), poolCore);
        log.info("[{}]           MaxPoolSize: {} EA.", this.getClass().getSimpleName(), getMaxPoolSize());
        log.info("[{}]         QueueCapacity: {} EA.", this.getClass().getSimpleName(), getQueueCapacity());
    }

    /**
     * poolCore * 2
     * @return int maximum pool size
     */
    public int getMaxPoolSize() {
        // This is computed on every call from the current poolCore, so it reflects init's value
        // only once init has run; poolCore 16 gives 32.
        return poolCore*2;
    }

    /**
     * poolCore * 4
     * @return int queue capacity size
     */
    public int getQueueCapacity() {
        // For example, poolCore 16 gives a queue of 64 waiting tasks.
        return poolCore*4;
    }

    /**
     * default task executor
     * @param poolSize core pool size
     * @return: ThreadPoolTaskExecutor
     */
    public ThreadPoolTaskExecutor getDefaultExecutor(int poolSize) {
        // The core size comes from the argument, but the maximum and the queue come from poolCore.
        // Under ThreadPoolExecutor rules, threads beyond the core are only created once the queue
        // is full. The executor is returned not yet initialized, so the caller must call
        // initialize.
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        threadPoolTaskExecutor.setCorePoolSize(poolSize);
        threadPoolTaskExecutor.setMaxPoolSize(getMaxPoolSize());
        threadPoolTaskExecutor.setQueueCapacity(getQueueCapacity());
        return threadPoolTaskExecutor;
    }

    /**
     * Executor for queue jobs
     * @return: Executor
     */
    @Bean(name = "queueJobExecutor")
    public Executor getQueueJobExecutor() {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = getDefaultExecutor(poolCore);
        threadPoolTaskExecutor.setThreadNamePrefix("queue-pool-");
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }

    /**
     * Executor for dbms jobs
     * @return: Executor
     */
    @Bean(name = "dbmsJobExecutor")
    public Executor getDbmsJobExecutor() {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = getDefaultExecutor(poolCore);
        threadPoolTaskExecutor.setThreadNamePrefix("dbms-pool-");
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }

    /**
     * Common async executor
     * @return: Executor
     */
    @Override
    public Executor getAsyncExecutor() {
        // The core is twice poolCore, which equals the maximum: poolCore 16 gives 32 core and 32
        // max threads with a queue of 64. Once 32 tasks are running and 64 are waiting, further
        // tasks are rejected under the executor's default policy.
        ThreadPoolTaskExecutor threadPoolTaskExecutor = getDefaultExecutor(poolCore*2);
        threadPoolTaskExecutor.setThreadNamePrefix("tsi-pool-");
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }


    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TsiThreadPoolConfig)) return false;
        final TsiThreadPoolConfig other = (TsiThreadPoolConfig) o;
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        if (this.getPoolCore() != other.getPoolCore()) return false;
        if (this.getMAX_CORE() != other.getMAX_CORE()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) { return other instanceof TsiThreadPoolConfig; }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        // Starts from the superclass hash and mixes in the two fields that equals compares.
        int result = super.hashCode();
        result = result * PRIME + this.getPoolCore();
        result = result * PRIME + this.getMAX_CORE();
        return result;
    }

    public int getPoolCore() { return poolCore; }
    public int getMAX_CORE() { return MAX_CORE; }

    public void setPoolCore(final int poolCore) { this.poolCore = poolCore; }
    public void setMAX_CORE(final int MAX_CORE) { this.MAX_CORE = MAX_CORE; }

    @Override
    public String toString() {
        return "TsiThreadPoolConfig(poolCore=" + this.getPoolCore() +
                ", MAX_CORE=" + this.getMAX_CORE() +
                ")";
    }
}
