/*
 * Spring AOP aspect that wraps methods carrying @ProcessingElapsed or @SchedulingElapsed. It reads
 * the type, name and flags from the called method's annotation and logs optional start and end
 * lines, with the elapsed milliseconds, around the call. Both advices share the inherited padding
 * helpers and one separator string, which is printed when endLine is true. The processing advice
 * returns the method's result and rethrows failures. The scheduling advice discards the result
 * and, on interruption, logs it and carries on.
 */
package com.ixrovo.common.aspect;

import com.ixrovo.common.annotation.ProcessingElapsed;
import com.ixrovo.common.annotation.SchedulingElapsed;
import com.ixrovo.common.utils.LogUtils;
import com.ixrovo.common.utils.TimeUtils;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class LoggingAspect extends AbstractLoggingAspect {
    private static final Logger log = LoggerFactory.getLogger(LoggingAspect.class);

    /**
     * Separator that either advice prints after its end line when the annotation sets endLine to
     * true.
     */
    final String endLine = "----------------------------------------------------------------------------------------------------------";


    /**
     * @ProcessingElapsed 어노테이션이 부착된 함수를 추출하여
     *                             프로세스명 및 실행한 소요시간을 로깅한다
     *
     * @param joinPoint
     */

    @Around("@annotation(com.ixrovo.common.annotation.ProcessingElapsed)")
    public Object aspectProcessingElapsedTime(final ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        // Read from the resolved method on every call, so each advised method logs its own type,
        // name and flag values.
        ProcessingElapsed elapsedAnnotation = methodSignature.getMethod().getAnnotation(ProcessingElapsed.class);

        String type = elapsedAnnotation.type();
        String processName = elapsedAnnotation.name();

        // 프로세스 시작
        if (elapsedAnnotation.starting()) {
            log.info("**>> {} {}: [{}]", type, LogUtils.elapsedLogLength(processName + " Start", type.length()), TimeUtils.getCurrentTimeString());
        }

        try {

            // The clock starts after the start line is written, so the logged time covers only the
            // proceed() call.
            long start = System.currentTimeMillis();

            Object proceed = joinPoint.proceed();

            long executionTime = System.currentTimeMillis() - start;


            // No end line is written when proceed() throws; for example, a 120 ms call with ending
            // true passes its End label and 120 to the helper.
            if (elapsedAnnotation.ending()) {
                log.info("<<** {} {}", type, LogUtils.elapsedLogLength(processName + " End", executionTime, type.length()));
            }
            if (elapsedAnnotation.endLine()) {
                log.info("{}", endLine);
            }

            return proceed;
        } catch (InterruptedException e) {
            log.error("aspectProcessingElapsedTime: Thread interrupted", e);
            // Rethrown unchanged, so the caller still sees the interruption.
            throw e;
        }
    }

    /**
     * @SchedulingElapsed 어노테이션이 부착된 함수를 추출하여
     *                             프로세스명 및 실행한 소요시간을 로깅한다
     *
     * @param joinPoint
     */
    @Around("@annotation(com.ixrovo.common.annotation.SchedulingElapsed)")
    public void aspectSchedulingElapsedTime(final ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        SchedulingElapsed elapsedAnnotation = methodSignature.getMethod().getAnnotation(SchedulingElapsed.class);

        String type = elapsedAnnotation.type();
        String processName = elapsedAnnotation.name();

        // 스케줄 시작
        log.info("");
        // A blank line has already been logged before this check, so each scheduled run is
        // separated in the log even when starting is false.
        if (elapsedAnnotation.starting()) {
            log.info("##>> {} {}: [{}]", type, LogUtils.elapsedLogLength(processName + " Start", type.length()), TimeUtils.getCurrentTimeString());
        }

        // Unlike the processing advice, the clock starts outside the try, so a time is measured
        // and logged even after an interruption.
        long start = System.currentTimeMillis();

        try {
            // Exceptions other than InterruptedException propagate and skip the End line. An
            // InterruptedException is logged and the thread's interrupt flag restored, and
            // execution continues to the End line.
            joinPoint.proceed();
        } catch (InterruptedException e) {
            log.error("aspectSchedulingElapsedTime: Thread interrupted", e);
            // Restores the interrupt flag, which is cleared when InterruptedException is thrown,
            // so later code on this thread can still see it.
            Thread.currentThread().interrupt();
        }

        long executionTime = System.currentTimeMillis() - start;

        if (elapsedAnnotation.ending()) {
            // Unlike the processing end line, this one also adds the current time.
            log.info("<<## {} {}: [{}]", type, LogUtils.elapsedLogLength(processName + " End", executionTime, type.length()), TimeUtils.getCurrentTimeString());
        }

        if (elapsedAnnotation.endLine()) {
            log.info("{}", endLine);
        }
    }


}
