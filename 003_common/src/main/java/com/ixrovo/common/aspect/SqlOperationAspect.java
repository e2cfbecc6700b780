/*
 * Spring AOP aspect that times each method annotated with @SqlOperation and logs its short SQL
 * type, table name, row count and up to two chosen parameter values. The table name and parameter
 * labels are first resolved against the method's parameter names. The call then runs, a count is
 * taken from an int or List result, and a private helper formats the log line. Failures are logged
 * with the elapsed time and then rethrown.
 */
package com.ixrovo.common.aspect;

import com.ixrovo.common.annotation.SqlOperation;
import com.ixrovo.common.utils.LogUtils;

import java.util.List;
import java.util.Objects;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class SqlOperationAspect extends AbstractLoggingAspect {

    private static final Logger log = LoggerFactory.getLogger(SqlOperationAspect.class);

    /**
     * 8자 미만인 type 문자열을 공백으로 패딩
     *
     * @param type
     * @return
     */
    @Override
    protected String typeString(String type) {
        int targetLength = 8;
        if (type.length() >= targetLength) {
            return type;
        } else {
            // Same as the base method but pads with spaces, e.g. "SEL" becomes "SEL" followed by
            // five spaces.
            return padEnd(type, targetLength, ' ');
        }
    }


    /**
     * SqlOperation 어노테이션이 부착된 함수를 추출하여 테이블명 및 실행한 소요시간, 파라미터 값을 로깅한다
     *
     * @param joinPoint
     */
    @Around("@annotation(com.ixrovo.common.annotation.SqlOperation)")
    public Object aspectSqlOperation(final ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        SqlOperation sqlOperation = methodSignature.getMethod().getAnnotation(SqlOperation.class);

        String param = sqlOperation.param();
        String param2 = sqlOperation.param2();

        Object[] arguments = joinPoint.getArgs();

        boolean isLogging = sqlOperation.logging();
        String type = sqlOperation.type().getShortName();
        String tableName = sqlOperation.table();

        String paramValue = null;
        String paramValue2 = null;

        // Parameter names and arguments share indexes, so arguments[ii] is the value of
        // parameterNames[ii]; names match case-insensitively and an empty setting is never
        // matched.
        String[] parameterNames = methodSignature.getParameterNames();
        for (int ii = 0; ii < parameterNames.length; ii++) {
            if (!Objects.equals(param, "")) {
                if (parameterNames[ii].equalsIgnoreCase(param)) {
                    // String.valueOf turns a null argument into the text "null", so a matched
                    // value is never null.
                    paramValue = String.valueOf(arguments[ii]);
                }
            }
            if (!Objects.equals(param2, "")) {
                if (parameterNames[ii].equalsIgnoreCase(param2)) {
                    paramValue2 = String.valueOf(arguments[ii]);
                }
            }
            if (!Objects.equals(tableName, "")) {
                if (parameterNames[ii].equalsIgnoreCase(tableName)) {
                    // The table attribute may name a parameter, e.g. table = "tableName" with the
                    // argument "T_USER" logs T_USER.
                    tableName = String.valueOf(arguments[ii]);
                }
            }
        }

        // Started after name resolution, so the time covers only the database call.
        long start = System.currentTimeMillis();

        if (!Objects.equals(param, "")) {
            if (paramValue == null) {
                // An unmatched name is logged as written, e.g. param = "batch" with no such
                // parameter logs batch.
                paramValue = param;
            }
        }

        if (!Objects.equals(param2, "")) {
            if (paramValue2 == null) {
                paramValue2 = param2;
            }
        }

        Object proceed;

        // Only Exception is caught and Errors propagate. A caught failure is logged and rethrown,
        // so the caller and any transaction see it.
        try {
            proceed = joinPoint.proceed();
        } catch (Exception e) {
            long executionTime = System.currentTimeMillis() - start;
            // Logged without a row count because no result exists.
            exceptionLog(type, tableName, executionTime, e.getMessage(), paramValue, paramValue2);
            throw e;
        }

        long executionTime = System.currentTimeMillis() - start;


        // Default count is 1 for results that are neither a primitive int nor a List; an update
        // returning 3 logs 3, and a select returning five rows logs 5.
        int count = 1;
        if (methodSignature.getReturnType().equals(int.class)) {
            count = (int) proceed;
        } else if (methodSignature.getReturnType().equals(List.class)) {
            List <?> listProc = (List <?>) proceed;
            count = listProc.size();
        }


        // With logging false only the success line is skipped; failures are still logged in the
        // catch above.
        if (isLogging) {
            String info = null;
            SqlOperation.SqlType sqlType = sqlOperation.type();
            switch (sqlType) {
                case SELECT, INSERT, UPDATE, DELETE, MERGE -> {
                    info = LogUtils.elapsedLog(tableName, count, executionTime);

                }
                case TRUNCATE -> {
                    // TRUNCATE results carry no row count, so only the table and time are
                    // formatted.
                    info = LogUtils.elapsedLog(tableName, executionTime);
                }
            }

            logging(type, info, paramValue, paramValue2);
        }

        return proceed;
    }


    /**
     * paramValue2 is printed only when paramValue is also set.
     */
    private void exceptionLog(String type, String tableName, long executionTime, String errMessage, String paramValue, String paramValue2) {
        String info = LogUtils.elapsedLog(tableName, executionTime);

        if (paramValue != null) {
            if (paramValue2 != null) {
                log.error("({}) {}: {}, {}, Exception: {}", type, info, paramValue, paramValue2, errMessage);
            } else {
                log.error("({}) {}: {}, Exception: {}", type, info, paramValue, errMessage);
            }
        } else {
            log.error("({}) {}: Exception: {}", type, info, errMessage);
        }

    }

    /**
     * Picks one of four formats depending on which values are present; when only the second value
     * is set, it follows a colon.
     */
    private void logging(String type, String info, String paramValue, String paramValue2) {
        if (paramValue != null) {
            if (paramValue2 != null) {
                log.info("({}) {}, {}, {}", type, info, paramValue, paramValue2);
            } else {
                log.info("({}) {}, {}", type, info, paramValue);
            }
        } else {
            if (paramValue2 != null) {
                log.info("({}) {}: {}", type, info, paramValue2);
            } else {
                log.info("({}) {}", type, info);
            }
        }
    }
}
