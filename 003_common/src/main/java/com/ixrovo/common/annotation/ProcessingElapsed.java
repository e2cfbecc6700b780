package com.ixrovo.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so LoggingAspect can read these values from the intercepted method by
 * reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ProcessingElapsed{
    String type() default "-----";               // Log 출력 타이틀
    String name() default "UNKNOWN_PROCESS";     // 프로세스 명 지정
    boolean starting() default true;     // INFO 프로세스 시작
    boolean ending() default true;       // INFO 프로세스 종료
    boolean endLine() default false;     // INFO 구분선 추가
}
