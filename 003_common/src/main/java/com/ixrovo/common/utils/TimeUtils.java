package com.ixrovo.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * [[Class]] Time Utility Class 
 * 
 */
public class TimeUtils {
	
	private TimeUtils() {
	}
	
	/**
	 * Both arguments are expected to be System.nanoTime() readings.
	 */
	public static String elapsedTime(long startTime, long endTime) {
		return elapsedTimeStr(endTime - startTime);
	}

	/**
	 * [[Method]] Get a elapsed string on the elapsed time converted.   
	 * @param startTime
	 * @return
	 */
	public static String elapsedTime(long startTime) {
		// startTime must come from System.nanoTime().
		return elapsedTimeStr(System.nanoTime() - startTime);
	}

	/**
	 * [[Method]] Get a elapsed string on the elapsed nano time. 
	 * @param elapsed
	 * @return
	 */
	public static String elapsedTimeStr(long elapsed) {
		// Splits nanoseconds into units. 1,234,567,891 gives "Elapsed: 1 sec. 234 ms. 567 us. 891
		// ns.". Leading units that are zero print as "---". A negative value falls through to the
		// nanosecond-only branch.
		long seconds     = TimeUnit.SECONDS.convert(elapsed, TimeUnit.NANOSECONDS);
		long milliSeconds = TimeUnit.MILLISECONDS.convert(elapsed, TimeUnit.NANOSECONDS) % 1000;
		long microSeconds = TimeUnit.MICROSECONDS.convert(elapsed, TimeUnit.NANOSECONDS) % 1000;
		long nanoSeconds = TimeUnit.NANOSECONDS.convert(elapsed, TimeUnit.NANOSECONDS) % 1000;
		if ( seconds > 0 ) {
			return String.format("Elapsed: %,d sec. %3d ms. %3d us. %3d ns.", 
					seconds, milliSeconds, microSeconds, nanoSeconds);
		} else if ( milliSeconds > 0 ) {
			return String.format("Elapsed: %3d ms. %3d us. %3d ns.", 
					milliSeconds, microSeconds, nanoSeconds);
		} else if ( microSeconds > 0 ) {
			return String.format("Elapsed: --- ms. %3d us. %3d ns.", 
					microSeconds, nanoSeconds);
		} else {
			return String.format("Elapsed: --- ms. --- us. %3d ns.", 
					nanoSeconds);
		}
	}
	
	/**
	 * [[Method]] Get a elapsed string on the elapsed nano time. 
	 * @param elapsed
	 * @return
	 */
	public static String elapsedTimeStr2(long elapsed) {
		// Same breakdown as elapsedTimeStr, without the "Elapsed: " prefix.
		long seconds     = TimeUnit.SECONDS.convert(elapsed, TimeUnit.NANOSECONDS);
		long milliSeconds = TimeUnit.MILLISECONDS.convert(elapsed, TimeUnit.NANOSECONDS) % 1000;
		long microSeconds = TimeUnit.MICROSECONDS.convert(elapsed, TimeUnit.NANOSECONDS) % 1000;
		long nanoSeconds = TimeUnit.NANOSECONDS.convert(elapsed, TimeUnit.NANOSECONDS) % 1000;
		if ( seconds > 0 ) {
			return String.format("%,d sec. %3d ms. %3d us. %3d ns.", 
					seconds, milliSeconds, microSeconds, nanoSeconds);
		} else if ( milliSeconds > 0 ) {
			return String.format("%3d ms. %3d us. %3d ns.", 
					milliSeconds, microSeconds, nanoSeconds);
		} else if ( microSeconds > 0 ) {
			return String.format("--- ms. %3d us. %3d ns.", 
					microSeconds, nanoSeconds);
		} else {
			return String.format("--- ms. --- us. %3d ns.", 
					nanoSeconds);
		}
	}

	/**
	 * Milliseconds from the monotonic clock. This is not epoch time and only differences between
	 * two readings mean anything.
	 */
	public static long currentElapsedTime() {
		return System.nanoTime() / 1000000L; 
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static long currentTimeSeconds() {
		return TimeUnit.SECONDS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Maps a currentElapsedTime() reading to wall-clock time using today's offset between the two
	 * clocks. For example, a value taken 2000 ms ago becomes now minus 2000 ms.
	 */
	public static Date elapsedTimeToDate(long elapsedTime) {
		long wallTime = currentTimeMillis() + elapsedTime - currentElapsedTime();
		return new Date( wallTime );
	}

	/**
	 * Interval types used by getTime and getToTime. CURR_05MIN and PRCS_05MIN differ only in the
	 * start time; both end 5 minutes later.
	 */
	public static final int TYPE_CURR_05MIN = 0;
	public static final int TYPE_PRCS_05MIN = 1;
	public static final int TYPE_PRCS_15MIN = 2;
	public static final int TYPE_PRCS_HOUR  = 3;
	public static final int TYPE_PRCS_DAY   = 4;
	public static final int TYPE_PRCS_MONTH = 5;
	public static final int TYPE_PRCS_YEAR  = 6;
	
	public static String getCurrentTimeString() {
		Calendar cal = Calendar.getInstance();
		return new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
	}

	public static String getCurrentTimeString(String paramFmt) {
		Calendar cal = Calendar.getInstance();
		// A new SimpleDateFormat is built per call because instances hold mutable state and cannot
		// be shared between threads.
		return new SimpleDateFormat(paramFmt).format(cal.getTime());
	}

	public static Date getCurrentDate() {
		Calendar cal = Calendar.getInstance();
		return cal.getTime();
	}
	 /** 일시문자열(yyyyMMddHHmmss)을 일시형식(2010-10-01 10:10:10.0)으로 변환.
	 * @param paramTime
	 * @return
	 */
	public static Date stringToDate(String paramTime) {
        // Parsing is lenient, so out-of-range fields roll over instead of failing, and trailing
        // characters are ignored. A string that does not parse throws IllegalArgumentException
        // with the parse error as its cause.
        SimpleDateFormat transFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date to = null;

        try {
                to = transFormat.parse(paramTime);
        } catch (ParseException e) {
                throw new IllegalArgumentException("Invalid date string: " + paramTime, e);
        }

        return to;
    }

	/**
	 * 현재일시
	 * @return
	 */
	public static String now() {
		 
		Date today = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(today);
	}
	
	 /** 일시(Date)을 임의 형식으로 변환.
	 * @param paramDt
	 * @return
	 */
	public static String dateToString(Date paramDt, String paramFmt) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(paramDt);
		return new SimpleDateFormat(paramFmt).format(cal.getTime());
	}

	 /** 일시(Date)을 DB CHAR/VARCHAR 형식으로 변환.
	 * @param paramDt
	 * @return
	 */
	public static String dateToString(Date paramDt) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(paramDt);
		return new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
	}

	/** 현재일시를 yyyy-MM-dd HH:mm:ss.SSSZ 형식으로 리턴.
	 * @return
	 */
	public static String getNowDatetime() { 
		Date today = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		return sdf.format(today);
	}
	
	/** 
	 * 현재일시를 초(second)로 리턴
	 * @return
	 */
	public static long getCurrentTimeSeconds() {
		Calendar cal = Calendar.getInstance();
		// Rounds to the nearest second, whereas currentTimeSeconds truncates. For example, 1500 ms
		// gives 2 here and 1 there.
		return Math.round(cal.getTimeInMillis()/1000.0);
	}
	/** 
	 * 현재일시를 천분의몇초(milli-second)로 리턴
	 * @return
	 */
	public static long getCurrentTimeMilliSeconds() {
		Calendar cal = Calendar.getInstance();
		return cal.getTimeInMillis();
	}
	
	/** 일시문자열 중 분만 5로 나눠서 소수점 분을 제거한 일시형식(yyyyMMddHHmm00)으로 리턴.
	 * @param paramDt
	 * @return
	 */
	public static String getFiveMinString(Date paramDt) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(paramDt);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		int min = cal.get(Calendar.MINUTE);
		// Floors to the five-minute boundary. For example, 10:37:42 becomes 10:35:00.
		cal.add(Calendar.MINUTE, -(min%5));
		return new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
	}
	/** 현재일시문자열 중 분만 5로 나눠서 소수점 분을 제거한 일시형식(yyyyMMddHHmm00)으로 리턴.
	 * @return
	 */
	public static String getFiveMinString() {
		Calendar cal = Calendar.getInstance();
		return getFiveMinString(cal.getTime());
	}
	
	/** 일시 중 분을 cycle로 나눠서 나머지 분을 제거하고 cycle*period 분을 뺀 처리시각(yyyyMMddHHmm00)으로 리턴
	 * @param paramDt
	 * @param cycle
	 * @param period
	 * @return
	 */
	private static String getItsTimeString(Date paramDt, int cycle, int period) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(paramDt);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		int min = cal.get(Calendar.MINUTE);
		// First floors the minutes to a multiple of cycle, then steps back period cycles. With
		// cycle 15 and period 1, 10:37:42 becomes 10:15:00. With cycle 1440, min%cycle is simply
		// the minute, so the result is one day earlier at hh:00:00.
		cal.add(Calendar.MINUTE, -(min%cycle)-(cycle*period));
		return new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
	}
	/** 일시에 type 구간을 더하고 1초를 뺀 구간 끝시각(yyyyMMddHHmmss)을 리턴
	 * @param paramDt
	 * @param type
	 * @return
	 */
	private static String getItsTimeToString(Date paramDt, int type) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(paramDt);
		switch (type) {
			case TYPE_CURR_05MIN:
			case TYPE_PRCS_05MIN:
				cal.add(Calendar.MINUTE, 5);
				break;
			case TYPE_PRCS_15MIN:
				cal.add(Calendar.MINUTE, 15);
				break;
			case TYPE_PRCS_HOUR:
				cal.add(Calendar.HOUR_OF_DAY, 1);
				break;
			case TYPE_PRCS_DAY:
				cal.add(Calendar.DAY_OF_MONTH, 1);
				break;
			case TYPE_PRCS_MONTH:
				cal.add(Calendar.MONTH, 1);
				break;
			case TYPE_PRCS_YEAR:
				cal.add(Calendar.YEAR, 1);
				break;
		}
		// The interval end is inclusive, one second before the next start. For example, 10:15:00
		// with PRCS_15MIN gives 10:29:59. An unknown type only loses one second.
		cal.add(Calendar.SECOND, -1);
		return new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
	}

	/** 
	 * [[Method]] Get current time by time_type
	 * @param type
	 * @return
	 */
	public static String getTime(int type) {
		Calendar cal = Calendar.getInstance();
		return getTime(cal.getTime(), type);
	}
	/** 
	 * [[Method]] Get time by time string and time_type
	 * @param paramStr
	 * @param type
	 * @return
	 */
	public static String getTime(String paramStr, int type) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(stringToDate(paramStr));
		return getTime(cal.getTime(), type);
	}
	/** 
	 * [[Method]] Get time type of recent until Past
	 * @param paramDt
	 * @param type
	 * @return
	 */
	public static String getTime(Date paramDt, int type) {
		switch (type) {
			case TYPE_CURR_05MIN: return getItsTimeString(paramDt, 5, 0);
			case TYPE_PRCS_05MIN: return getItsTimeString(paramDt, 5, 1);
			case TYPE_PRCS_15MIN: return getItsTimeString(paramDt, 15, 1);
			case TYPE_PRCS_HOUR : return getItsTimeString(paramDt, 60, 1);
			// DAY, MONTH and YEAR first step back one day and then cut the string to the start of
			// that day, month or year. On the first of a month, PRCS_MONTH therefore gives the
			// previous month.
			case TYPE_PRCS_DAY  : return getItsTimeString(paramDt, 1440, 1).substring(0, 8) + "000000";
			case TYPE_PRCS_MONTH: return getItsTimeString(paramDt, 1440, 1).substring(0, 6) + "01000000";
			case TYPE_PRCS_YEAR : return getItsTimeString(paramDt, 1440, 1).substring(0, 4) + "0101000000";
		}
		// An unknown type yields an empty string.
		return "";
	}
	/** 
	 * [[Method]] Get to-time by time_type
	 * @param type
	 * @return
	 */
	public static String getToTime(int type) {
		// Computes the start of the current processing interval first, then its inclusive end.
		String prcsTime = getTime(type);
		return getToTime(prcsTime, type);
	}
	/** 
	 * [[Method]] get To-time by time string and time type
	 * @param paramStr
	 * @param type
	 * @return
	 */
	public static String getToTime(String paramStr, int type) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(stringToDate(paramStr));
		return getToTime(cal.getTime(), type);
	}
	/**
	 * [[Method]] Get to-time by time date and time type
	 * @param paramDt
	 * @param type
	 * @return
	 */
	public static String getToTime(Date paramDt, int type) {
		return getItsTimeToString(paramDt, type);
	}
	
	/** 일시문자열 중 분만 5로 나눠서 소수점 분을 제거한 일시형식(yyyyMMddHHmm00)으로 리턴 
	 * @return
	 */
	public static String getCurrMin() {
		Calendar cal = Calendar.getInstance();
		return getItsTimeString(cal.getTime(), 5, 0);
	}
	public static String getCurrMin(String paramStr) {
		return getItsTimeString(stringToDate(paramStr), 5, 0);
	}
	public static String getCurrMin(Date paramDt) {
		return getItsTimeString(paramDt, 5, 0);
	}
	/** 일시문자열 중 분만 5로 나눠서 소수점 분을 제거하고 5분을 뺀 일시형식(yyyyMMddHHmm00)으로 리턴 
	 * @return
	 */
	public static String get05Min() {
		Calendar cal = Calendar.getInstance();
		return getItsTimeString(cal.getTime(), 5, 1);
	}

	public static String get05Min(String paramStr) {
		return getItsTimeString(stringToDate(paramStr), 5, 1);
	}
	
	public static String get05Min(Date paramDt) {
		return getItsTimeString(paramDt, 5, 1);
	}
	
	/** 일시문자열 중 분만 15로 나눠서 소수점 분을 제거하고 15분을 뺀 일시형식(yyyyMMddHHmm00)으로 리턴 
	 * @return
	 */
	public static String get15Min() {
		Calendar cal = Calendar.getInstance();
		return getItsTimeString(cal.getTime(), 15, 1);
	}
	public static String get15Min(String paramStr) {
		return getItsTimeString(stringToDate(paramStr), 15, 1);
	}
	public static String get15Min(Date paramDt) {
		return getItsTimeString(paramDt, 15, 1);
	}
	
	/** 일시문자열 중 분을 제거하고 1시간을 뺀 일시형식(yyyyMMddHH0000)으로 리턴 
	 * @return
	 */
	public static String getHour() {
		Calendar cal = Calendar.getInstance();
		return getItsTimeString(cal.getTime(), 60, 1);
	}
	public static String getHour(String paramStr) {
		return getItsTimeString(stringToDate(paramStr), 60, 1);
	}
	public static String getHour(Date paramDt) {
		return getItsTimeString(paramDt, 60, 1);
	}
	
	/** 하루 전 일자의 일시형식(yyyyMMdd000000)으로 리턴 
	 * @return
	 */
	public static String getDay() {
		Calendar cal = Calendar.getInstance();
		return getItsTimeString(cal.getTime(), 1440, 1).substring(0, 8) + "000000";
	}
	public static String getDay(String paramStr) {
		return getItsTimeString(stringToDate(paramStr), 1440, 1).substring(0, 8) + "000000";
	}
	public static String getDay(Date paramDt) {
		return getItsTimeString(paramDt, 1440, 1).substring(0, 8) + "000000";
	}
	
	/** 일시에서 1초를 뺀 일시형식(yyyyMMddHHmmss)으로 리턴 
	 * @param paramDt
	 * @return
	 */
	public static String getToString(Date paramDt) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(paramDt);
		cal.add(Calendar.SECOND, -1);
		return new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
	}
	
	public static String getFiveMinToString(Date paramDt) {
		String strFiveMin = getFiveMinString(paramDt);
		// The round-trip through the string drops seconds. The result is one second before the
		// five-minute boundary; for example, 10:37:42 gives 10:34:59.
		Date dtFiveMin = stringToDate(strFiveMin);
		return getToString(dtFiveMin);
	}
	public static String getFiveMinToString() {
		Calendar cal = Calendar.getInstance();
		return getFiveMinToString(cal.getTime());
	}

}
