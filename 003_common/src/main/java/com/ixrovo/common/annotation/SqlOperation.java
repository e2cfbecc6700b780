package com.ixrovo.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read at runtime by SqlOperationAspect, which times the call and logs the table, row count and
 * parameter values.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SqlOperation {
    /**
     * Sql 구분
     */
    SqlType type();

    /**
     * The short code is printed in parentheses at the start of each SQL log line.
     */
    enum SqlType {
        SELECT("SEL"),      // SELECT 문
        INSERT("INS"),      // INSERT 문
        UPDATE("UPD"),      // UPDATE 문
        DELETE("DEL"),       // DELETE 문
        TRUNCATE("TRC"),    // TRUNCATE 문
        MERGE("MRG");       // MERGE 문

        private final String shortName;

        SqlType(String code) {
            this.shortName = code;
        }

        public String getShortName() {
            return shortName;
        }
    }
    /**
     * DB 테이블 명 (같은 이름의 파라미터가 있으면 그 값으로 대체)
     */
    String table();

    /**
     * 로그에 출력할 파라미터명 (일치하는 파라미터가 없으면 지정한 문자열 그대로 출력)
     */
    String param() default "";
    /**
     * 로그에 출력할 두번째 파라미터명
     */
    String param2() default "";
    /**
     * 로그 출력 사용 여부
     */
    boolean logging() default true;
}
