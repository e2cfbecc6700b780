package com.ixrovo.app.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeUtils {
	
	
	private TimeUtils() {}
	
    /**
     * Both arguments must come from System.nanoTime(); only their difference is meaningful.
     */
    public static String elapsedTime( long startTime, long endTime ) {         
        return elapsedTimeStr(endTime - startTime);
    } 
    public static String elapsedTime( long startTime ) {         
        return elapsedTimeStr(System.nanoTime() - startTime);
    } 
    /**
     * Each field is the remainder inside its own unit. For example, 1,234,567,891 ns prints 1 sec,
     * 234 ms, 567 us and 891 ns. A negative value fails every > 0 check and prints only the
     * negative ns remainder.
     */
    public static String elapsedTimeStr( long elapsed) {        
        long seconds, milliSeconds, microSeconds, nanoSeconds;
        seconds = TimeUnit.SECONDS.convert(elapsed, TimeUnit.NANOSECONDS);
        milliSeconds = TimeUnit.MILLISECONDS.convert(elapsed, TimeUnit.NANOSECONDS) % 1000;
        microSeconds = TimeUnit.MICROSECONDS.convert(elapsed, TimeUnit.NANOSECONDS) % 1000;
        nanoSeconds =  TimeUnit.NANOSECONDS.convert(elapsed, TimeUnit.NANOSECONDS) % 1000;

        if (seconds > 0) {
            return String.format("Elapsed: %,d sec. %3d ms. %d us. %3d ns.", seconds, milliSeconds, microSeconds, nanoSeconds);
        }
        if (milliSeconds > 0) {
            return String.format("Elapsed: %3d ms. %3d us. %3d ns.", milliSeconds, microSeconds, nanoSeconds);
        }
        if (microSeconds > 0) {
            return String.format("Elapsed: --- ms. %3d us. %3d ns.", microSeconds, nanoSeconds);
        }
        return String.format("Elapsed: --- ms. --- us. %3d ns.", nanoSeconds);
    }             
    
    /**
     * This is the monotonic clock in milliseconds, not wall time. Only differences between two
     * readings are meaningful.
     */
    public static long currentElapsedTime( ) {         
        return System.nanoTime()/1000000;
    }     
    public static long currentTimeMillis( ) {         
        return System.currentTimeMillis();
    }     
    public static long currentTimeSeconds( ) {         
        // The seconds are truncated: 1,500 ms gives 1 here, but getCurrentTimeSeconds() rounds it
        // to 2.
        return TimeUnit.SECONDS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS); 
    }
    /**
     * Turns a currentElapsedTime() reading into wall time by adding the current
     * wall-minus-monotonic offset. For example, wall 1,000,000 ms, monotonic 400 and elapsedTime
     * 300 give 999,900, which is 100 ms ago.
     */
    public static Date elapsedTimeToDate( long elapsedTime ) {
        long wallTime = currentTimeMillis() + elapsedTime - currentElapsedTime();
        return new Date( wallTime );
    }        
                           	
	/** 
	 * 현재 시간을 yyyymmddhh24miss 형식의 String으로 반환한다. 
	 * @return: String 
	 * */
	public static String getCurrentTimeString() {
		Calendar cal = Calendar.getInstance();
		String fmt  = "yyyyMMddHHmmss"; 
		// A new SimpleDateFormat is made per call because instances are not thread-safe, so these
		// static methods can run on several threads.
		SimpleDateFormat sdf = new SimpleDateFormat(fmt); 
		return sdf.format(cal.getTime());
	}
	/** 
	 * 현재 시간을 파라메터로 받은 형식의 String으로 반환한다. 
	 * @return: String 
	 * */
	public static String getCurrentTimeString(String paramFmt) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(paramFmt); 
		return sdf.format(cal.getTime());
	}	
	/** 
	 * 현재 시간을 Date 형식으로 반환한다. 
	 * @return: Date 
	 * */
	public static Date getCurrentDate(){
		Calendar cal = Calendar.getInstance();
		return cal.getTime();  
	}
    /**
     * yyyymmddhh24miss형식의 String을 Date 형식으로 반환한다. 
     * @param paramTime
     * @return
     */
    public static Date stringToDate(String paramTime){
        // If the string does not parse, this throws IllegalArgumentException with the parse error
        // as its cause.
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
     * Date형식의 파라메터를 받아서 지정한 형식으로 변환한다.
     * @param paramDt
     * @param paramFmt
     * @return
     */
    public static String dateToString(Date paramDt, String paramFmt ){
        Calendar cal = Calendar.getInstance();
        cal.setTime(paramDt);
        String fmt  = paramFmt; 
        SimpleDateFormat sdf = new SimpleDateFormat(fmt); 
        return sdf.format(cal.getTime());
    }
    
    /**
     * Date형식의 파라메터를 받아서 yyyyMMddHHmmss형식으로 변환한다.
     * @param paramDt
     * @return
     */
    public static String dateToString(Date paramDt ){
        Calendar cal = Calendar.getInstance();
        cal.setTime(paramDt);
        String fmt  = "yyyyMMddHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(fmt); 
        return sdf.format(cal.getTime());
    }    
    
	/**
	 * 현재의 날짜/시각 정보를 첨부하여 반환하는 기능을 수행한다.
	 * @return
	 */
	public static String getNowDatetime(){
		Date today = new Date();
		// SSSZ adds milliseconds and an RFC 822 zone offset such as +0900.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		return sdf.format(today);
	}
	
	/**
	 * 현재 시간을 Unix타임으로 반환한다. 
	 * 
	 * @return : 유닉스타임 데이터
	 */
	public static long getCurrentTimeSeconds()
	{
		Calendar cal = Calendar.getInstance();
		return Math.round(cal.getTimeInMillis() / 1000.0);
	}
	
	/**
	 * 현재 시간을 밀리초 단위 Unix타임으로 반환한다. 
	 * 
	 * @return : 밀리초 단위 유닉스타임 데이터
	 */
	public static long getCurrentTimeMilliSeconds()
	{
		Calendar cal = Calendar.getInstance();
		return cal.getTimeInMillis();
	}
	
    /**
     * These are the switch keys for getTime and getItsTimeToString. CURR is the period still in
     * progress; PRCS is the last completed one.
     */
    public static final int TYPE_CURR_05MIN    = 0;
    public static final int TYPE_PRCS_05MIN    = 1;
    public static final int TYPE_PRCS_15MIN    = 2;
    public static final int TYPE_PRCS_HOUR     = 3;
    public static final int TYPE_PRCS_DAY      = 4;
    public static final int TYPE_PRCS_MONTH    = 5;
    public static final int TYPE_PRCS_YEAR     = 6;
    
    /**
     * 주어진 Date의 5분간격 시각정보를 String으로 변환해 반환한다. 
     * 
     * @param paramDt
     * @return
     */
    public static String getFiveMinString(Date paramDt)
    {
		Calendar cal = Calendar.getInstance();      
		cal.setTime(paramDt);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		  
		int min = cal.get(Calendar.MINUTE);
		// Floors to the 5-minute boundary: 10:37:42 becomes 10:35:00.
		cal.add(Calendar.MINUTE, -(min%5));
		
		return new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
    }
    
    /**
     * 현재 시각의 5분간격 시작시각을 String으로 반환한다.
     * @return
     */
    public static String getFiveMinString()
    {
    	Calendar cal = Calendar.getInstance();
    	return getFiveMinString(cal.getTime());
    }
    
    /** 
     * 타입에 의해 처리시간을 구성하여 반환한다.
     * 파라메터로 :
     * paramDt : 조회시점의 기준 시각
     * cycle : 분 주기
     * period : 과거시간대 시간 범위  0 = 현주기 , 1 = 전 주기
     * @return: String 
     * */
	private static String getItsTimeString(Date paramDt, int cycle, int period) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(paramDt);
		cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int min = cal.get(Calendar.MINUTE);
        // Floors the minute-of-hour to the cycle, then steps back period cycles. With cycle 15 and
        // period 1, 10:37 minus (7 + 15) gives 10:15. With cycle 60, 10:37 gives 09:00. Because
        // only the minute is used, a cycle of 1440 lands on the same hour of the previous day. A
        // cycle of 0 divides by zero.
        cal.add(Calendar.MINUTE, -(min%cycle)-( cycle*period ));
		return new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
	}    
	
	
    /** 
     * 타입에 해당하는 주기의 종료시각(다음 주기 시작 1초 전)을 반환한다.
     * 파라메터로 :
     * paramDt : 주기 시작 시각
     * type : getTime관련 상수
     * @return: String 
     * */
	private static String getItsTimeToString(Date paramDt, int type) {
		// paramDt must already be a period start. For the hour type, 09:00:00 gives 09:59:59. An
		// unknown type adds nothing and returns one second before paramDt.
		Calendar cal = Calendar.getInstance();
		cal.setTime(paramDt);
		switch(type){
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
		cal.add(Calendar.SECOND, -1);
		return new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
	}	
	
    /** 
     * 주어진 타입에 클 처리시간을 반환한다.
     * 파라메터로 :
     * type : getTime관련 상수
     * @return: String 
     * */
	public static String getTime(int type)
	{
		Calendar cal = Calendar.getInstance();		
		return getTime(cal.getTime(),type);
	}
	
    /** 
     * 타입에 의해 처리시간을 구성하여 반환한다.
     * 파라메터로
     * String : 기준시간
     * type : getTime관련 상수
     * @return: String 
     * */
	public static String getTime(String paramStr, int type)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(stringToDate(paramStr));
		return getTime(cal.getTime(),type);
	}	
	
    /** 
     * 타입에 의해 처리시간을 구성하여 반환한다.
     * 파라메터로
     * Date : 기준시간
     * type : getTime관련 상수
     * @return: String 
     * */
	public static String getTime(Date paramDt, int type)
	{
		switch(type){			
			case TYPE_CURR_05MIN:
				return getItsTimeString(paramDt, 5, 0);
			case TYPE_PRCS_05MIN:
				return getItsTimeString(paramDt, 5, 1);
			case TYPE_PRCS_15MIN:
				return getItsTimeString(paramDt, 15, 1);
			case TYPE_PRCS_HOUR:
				return getItsTimeString(paramDt, 60, 1);
			case TYPE_PRCS_DAY:
				// Day, month and year are all taken from the previous day. So on the 1st of a
				// month the month type returns the previous month, and on January 1 the year type
				// returns the previous year.
				return getItsTimeString(paramDt, 1440, 1).substring(0,8) + "000000";
			case TYPE_PRCS_MONTH:
				return getItsTimeString(paramDt, 1440, 1).substring(0,6) + "01000000";
			case TYPE_PRCS_YEAR:
				return getItsTimeString(paramDt, 1440, 1).substring(0,4) + "0101000000";
			default :
			// Passing this empty result to getToTime(String, int) makes stringToDate return null.
			return "";
		}
	}
	
	/** 
     * 주어진 타입에 클 처리시간을 반환한다.
     * 파라메터로 :
     * type : getTo Time관련 상수
     * @return: String 
     * */
	public static String getToTime( int type)
	{
		// Returns the end of the same period that getTime(type) starts.
		String prcsTime = getTime(type);
		return getToTime(prcsTime, type);
	}
	
	/** 
     * 주어진 타입에 클 처리시간을 반환한다.
     * 파라메터로 :
     * type : getTo Time관련 상수
     * @return: String 
     * */
	public static String getToTime( String paramStr, int type )
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(stringToDate(paramStr));
		return getToTime(cal.getTime(),type);
	}
	
	/** 
     * 주어진 타입에 클 처리시간을 반환한다.
     * 파라메터로 :
     * type : getTo Time관련 상수
     * @return: String 
     * */
	public static String getToTime( Date paramDt, int type )
	{
		return getItsTimeToString(paramDt,type);
	}	
	
	/**
	 * The getCurrMin methods give the start of the 5-minute slot still in progress. The get05Min,
	 * get15Min, getHour and getDay methods give the last completed slot.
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
	
	
	public static String getDay() {
		Calendar cal = Calendar.getInstance();
		return getItsTimeString(cal.getTime(), 1440, 1).substring(0,8) + "000000";
	}
	public static String getDay(String paramStr) {
		return getItsTimeString(stringToDate(paramStr), 1440, 1).substring(0,8) + "000000";
	}
	public static String getDay(Date paramDt) {
		return getItsTimeString(paramDt, 1440, 1).substring(0,8) + "000000";
	}	
	
	/**
	 * 주어진 시각의 1초 이전시간을 String으로 반환한다. 
	 * @param paramDt: 처리시간 정보
	 * @return
	 */
	public static String getToString(Date paramDt){
		Calendar cal = Calendar.getInstance();
		cal.setTime( paramDt);
		cal.add(Calendar.SECOND, -1);
		return new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
	}
	
	/**
	 * This is the end of the previous 5-minute slot: 10:37 gives 10:34:59.
	 */
	public static String getFiveMinToString(Date paramDt){
		String strFiveMin = getFiveMinString( paramDt);
		Date dtFiveMin = stringToDate(strFiveMin);
		return getToString(dtFiveMin);
	}	
	public static String getFiveMinToString( ){
		Calendar cal = Calendar.getInstance();
		return getFiveMinToString(cal.getTime());
	}	
}
