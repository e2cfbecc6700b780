/*
 * Supplies the thread pool that runs Spring scheduled tasks, sized from the poolCore property
 * under application.scheduling. init replaces an unset size of 0 with 10. Spring calls
 * configureTasks when it registers scheduled tasks, which is after this bean's init. That method
 * builds and starts a pool of poolCore threads named with the "scheduler-" prefix and installs it
 * as the scheduler.
 */
package com.ixrovo.comm.server.config;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * Spring scheduler config using a fixed thread pool size
 */
@Configuration
@ConfigurationProperties(prefix="application.scheduling")
public class TsiSchedulingConfig implements SchedulingConfigurer {
    private static final Logger log = LoggerFactory.getLogger(TsiSchedulingConfig.class);

    /**
     * Only exactly 0 counts as unset and gets replaced. A negative value reaches setPoolSize,
     * which requires at least 1.
     */
    private int poolCore = 0;
    private final int SCHEDULE_THREAD_POOL_SIZE = 10;


    @PostConstruct
    private void init() {
        log.info("[{}] ------------", this.getClass().getSimpleName());

        if(poolCore == 0) {
            log.warn("[{}] poolCore size set as default: {} EA.", this.getClass().getSimpleName(), poolCore);
            poolCore = SCHEDULE_THREAD_POOL_SIZE;
        }

        log.info("[{}] poolCore: {} EA.", this.getClass().getSimpleName(), poolCore);
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar scheduledTaskRegistrar) {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        // The thread count is poolCore, SCHEDULE_THREAD_POOL_SIZE when unset.
        threadPoolTaskScheduler.setPoolSize(poolCore);
        threadPoolTaskScheduler.setThreadNamePrefix("scheduler-");
        // initialize starts the underlying executor, so the registrar receives a scheduler that is
        // ready to accept tasks.
        threadPoolTaskScheduler.initialize();
        scheduledTaskRegistrar.setTaskScheduler(threadPoolTaskScheduler);
    }


    public int getPoolCore() { return poolCore; }
    public int getSCHEDULE_THREAD_POOL_SIZE() { return SCHEDULE_THREAD_POOL_SIZE; }

    public void setPoolCore(final int poolCore) { this.poolCore = poolCore; }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TsiSchedulingConfig)) return false;
        final TsiSchedulingConfig other = (TsiSchedulingConfig) o;
        if (!other.canEqual(this)) return false;
        // SCHEDULE_THREAD_POOL_SIZE is a fixed 10 on every instance, so in practice poolCore alone
        // decides equality.
        if (this.getPoolCore() != other.getPoolCore()) return false;
        if (this.getSCHEDULE_THREAD_POOL_SIZE() != other.getSCHEDULE_THREAD_POOL_SIZE()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) { return other instanceof TsiSchedulingConfig; }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // The same two values as in equals are mixed with 59, so equal objects hash alike.
        result = result * PRIME + this.getPoolCore();
        result = result * PRIME + this.getSCHEDULE_THREAD_POOL_SIZE();
        return result;
    }

    @Override
    public String toString() {
        return "TsiSchedulingConfig(poolCore=" + this.getPoolCore() +
                ", SCHEDULE_THREAD_POOL_SIZE=" + this.getSCHEDULE_THREAD_POOL_SIZE() +
                ")";
    }
}
