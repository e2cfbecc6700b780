package com.ixrovo.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read at runtime by LoggingAspect. Its advice returns void, so any return value of the annotated
 * method is dropped.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface SchedulingElapsed{
    String type() default "-----";
    String name() default "UNKNOWN_PROCESS";     // 프로세스 명 지정
    boolean starting() default true;     // INFO 프로세스 시작
    boolean ending() default true;       // INFO 프로세스 종료
    boolean endLine() default false;             // INFO 구분선 추가
}
