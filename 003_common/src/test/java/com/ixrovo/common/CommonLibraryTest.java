/*
 * Tests the common library's aspects and helpers. For the aspects, a sample Repository is wrapped
 * in an AspectJProxyFactory proxy with one aspect, and its annotated methods are called. The log
 * lines they print are then matched in the captured standard output. The other tests check the
 * process state object, host health readings, time formatting and rounding, Timespec round-trips,
 * bit and hex conversions, and the library's main.
 */
package com.ixrovo.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrovo.common.annotation.ProcessingElapsed;
import com.ixrovo.common.annotation.SchedulingElapsed;
import com.ixrovo.common.annotation.SqlOperation;
import com.ixrovo.common.aspect.LoggingAspect;
import com.ixrovo.common.aspect.SqlOperationAspect;
import com.ixrovo.common.dto.ProcessStateDto;
import com.ixrovo.common.utils.ByteUtils;
import com.ixrovo.common.utils.SystemHealth;
import com.ixrovo.common.utils.TimeUtils;
import com.ixrovo.common.utils.Timespec;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** Job 14: the library's own jobs. */
@ExtendWith(OutputCaptureExtension.class)
class CommonLibraryTest {

    /**
     * Each method drives one advice path: success with param, success with param2 only, a failing
     * select, a failing update, timed processing, timed scheduling, and an interrupted schedule.
     */
    public static class Repository {
        @SqlOperation(type = SqlOperation.SqlType.SELECT, table = "tb_tsc_node", param = "nodeId")
        public List<String> select(long nodeId) {
            return List.of("a", "b");
        }

        @SqlOperation(type = SqlOperation.SqlType.SELECT, table = "tb_tsc_node", param2 = "nodeId")
        public List<String> selectSecondParam(long nodeId) {
            return List.of("a");
        }

        @SqlOperation(type = SqlOperation.SqlType.SELECT, table = "tb_tsc_node")
        public List<String> selectFails() {
            throw new IllegalStateException("db down");
        }

        @SqlOperation(type = SqlOperation.SqlType.UPDATE, table = "tb_tsc_node_status")
        public int updateFails() {
            throw new IllegalStateException("db down");
        }

        @ProcessingElapsed(type = "INIT", name = "loadNodes")
        public String process() {
            return "done";
        }

        @SchedulingElapsed(type = "SCHEDULE", name = "report")
        public void schedule() {
        }

        @SchedulingElapsed(type = "SCHEDULE", name = "cancelled")
        public void scheduleInterrupted() throws InterruptedException {
            throw new InterruptedException("shutdown");
        }
    }

    /**
     * Repository has no interface, so the factory builds a class-based proxy, and only calls made
     * through it run the aspect's advice.
     */
    private static Repository proxy(Object aspect) {
        AspectJProxyFactory factory = new AspectJProxyFactory(new Repository());
        factory.addAspect(aspect);
        return factory.getProxy();
    }

    @Test
    void sqlOperationAspectLogsCallsAndRethrowsErrors(CapturedOutput output) {
        Repository repository = proxy(new SqlOperationAspect());

        assertEquals(2, repository.select(1001).size());
        // The count is the returned list's size, 2, and the param value follows after a comma.
        assertTrue(output.getOut().matches("(?s).*\\(SEL\\) tb_tsc_node\\.+: 2 EA, \\d+ ms, 1001.*"), output.getOut());
        // param2 alone is resolved to its argument's value
        repository.selectSecondParam(1002);
        // With param2, the value follows a colon instead of a comma.
        assertTrue(output.getOut().matches("(?s).*\\(SEL\\) tb_tsc_node\\.+: 1 EA, \\d+ ms: 1002.*"), output.getOut());

        // Both failures reach the caller as the same exception type.
        assertThrows(IllegalStateException.class, repository::selectFails);
        assertThrows(IllegalStateException.class, repository::updateFails);
        // A failed call's line has no EA count; it has the elapsed time and the exception's
        // message.
        assertTrue(output.getOut().matches("(?s).*\\(UPD\\) tb_tsc_node_status\\.+: \\d+ ms: Exception: db down.*"));
    }

    @Test
    void loggingAspectLogsStartAndEnd(CapturedOutput output) throws InterruptedException {
        Repository repository = proxy(new LoggingAspect());

        // The advice passes the method's return value through.
        assertEquals("done", repository.process());
        repository.schedule();
        String out = output.getOut();
        // Processing calls are marked with **>> and <<**, and scheduling calls with ##>> and <<##.
        assertTrue(out.contains("**>> INIT loadNodes Start"), out);
        assertTrue(out.matches("(?s).*<<\\*\\* INIT loadNodes End\\.+: \\d+ ms.*"));
        assertTrue(out.contains("##>> SCHEDULE report Start"));
        assertTrue(out.contains("<<## SCHEDULE report End"));

        // an interrupted scheduled method keeps the thread's interrupt flag
        repository.scheduleInterrupted();
        // The call returned without throwing, yet the flag is set; Thread.interrupted also clears
        // it, so later tests do not see it.
        assertTrue(Thread.interrupted());
    }

    @Test
    void processStateInitAndErrorCut() {
        ProcessStateDto state = ProcessStateDto.builder().processId("tsi-comm-server-0").build();
        // init sets the run state to "0", the receive count to 0 and the error text to an empty
        // string.
        state.init();
        assertEquals("0", state.getRunState());
        assertEquals(0, state.getRcvCnt());
        assertEquals("", state.getErrDesc());

        // A 250-character error sets the run state to "2" and is cut to 200 characters; a short
        // one is kept whole.
        state.setError("e".repeat(250));
        assertEquals("2", state.getRunState());
        assertEquals(200, state.getErrDesc().length());
        state.setError("short");
        assertEquals("short", state.getErrDesc());
    }

    @Test
    void systemHealthReadsTheJvmAndHost() {
        SystemHealth health = new SystemHealth();
        health.checkHealth(true);
        assertTrue(health.getThreadCount() > 0);
        assertTrue(health.getUsedMemory() > 0 && health.getMemUsage() > 0);
        assertTrue(health.getDiskTotal() > 0 && health.getDiskUsage() > 0);
        // Uptime is formatted as days, hours, minutes and seconds.
        assertTrue(health.getFormattedUptime().matches("\\d+d \\d+h \\d+m \\d+s"));
    }

    @Test
    void timeUtilsAndTimespec() {
        Calendar cal = Calendar.getInstance();
        cal.set(2026, Calendar.DECEMBER, 17, 10, 37, 42);
        // 10:37:42 is floored to 10:35 for the five-minute slot and to 10:15 for the
        // fifteen-minute slot; getToTime gives that slot's last second, 10:29:59.
        assertEquals("20261217103500", TimeUtils.getFiveMinString(cal.getTime()));
        assertEquals("20261217101500", TimeUtils.getTime(cal.getTime(), TimeUtils.TYPE_PRCS_15MIN));
        assertEquals("20261217102959", TimeUtils.getToTime("20261217101500", TimeUtils.TYPE_PRCS_15MIN));
        // 1,234,567,891 ns splits into 1 s, 234 ms, 567 us and 891 ns.
        assertEquals("Elapsed: 1 sec. 234 ms. 567 us. 891 ns.", TimeUtils.elapsedTimeStr(1_234_567_891L));
        // a string that does not parse fails with the parse error, not a NullPointerException
        assertThrows(IllegalArgumentException.class, () -> TimeUtils.getToTime("", TimeUtils.TYPE_PRCS_15MIN));

        Timespec timespec = new Timespec(1_700_000_000L, 123L);
        // Writes seconds and timestamp to bytes and reads them back unchanged.
        Timespec read = new Timespec(ByteBuffer.wrap(timespec.bytes()));
        assertEquals(1_700_000_000L, read.times());
        assertEquals(123L, read.timestamp());
    }

    @Test
    void byteUtilsKeepEveryBit() {
        // -1 read as an unsigned 32-bit value is 4,294,967,295.
        assertEquals(4_294_967_295L, ByteUtils.intToLong(-1));
        assertEquals("1000000000000001", ByteUtils.shortToBitString((short) 0x8001));
        assertEquals("1".repeat(32), ByteUtils.intToBitString(-1));
        // Long bit strings keep all 64 digits; 256 sets only bit 8.
        assertEquals("0".repeat(55) + "100000000", ByteUtils.longToBitString(256L));
        // Hex output is uppercase, with no separators.
        assertEquals("7E01", ByteUtils.byteArrayToHex(new byte[] {0x7E, 0x01}));
    }

    @Test
    void mainPrintsItsLine(CapturedOutput output) {
        TsiCommonMain.main(new String[0]);
        assertTrue(output.getOut().contains("com.ixrovo.common!"));
    }
}
