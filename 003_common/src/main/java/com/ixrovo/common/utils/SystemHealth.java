/*
 * Takes a snapshot of JVM, operating-system, disk and garbage-collection figures and keeps them in
 * fields for the getters to return. The constructor fixes the static values: OS name and version,
 * core count, and maximum memory in MB. Each checkHealth call overwrites the changing values from
 * Runtime and the platform MXBeans. The GC figures carry state between calls: totals stored by one
 * call are subtracted in the next, so the first call's recent values equal its totals.
 */
package com.ixrovo.common.utils;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.time.Instant;
import java.time.ZoneId;

public class SystemHealth {

	private String osName = System.getProperty("os.name");
	private String osVersion = System.getProperty("os.version");
	private int cpuCores = Runtime.getRuntime().availableProcessors();
	private long maxMemory = Runtime.getRuntime().maxMemory();
	private long totalMemory = 0;
	private long freeMemory = 0;
	private long usedMemory = 0;
	
	private long heapUsed;
	private long nonHeapUsed;

	private double memUsage = 0.0;
	private double cpuUsage = 0.0;
	private double loadAverage;
	private int threadCount = 0;
	private int peakThreadCount;
	private long jvmUptime;
	private long loadedClassCount;

	private long diskTotal;
	private long diskFree;
	private double diskUsage;

	private String gcName;

	private long gcTotalCount = 0;
	private long gcTotalTime = 0;
	private long gcTotalAvgTime = 0;
	private long gcRecentCount = 0;
	private long gcRecentTime = 0;
	private long gcRecentAvgTime = 0;
	private final String jvmStartTime = Instant.ofEpochMilli(
			ManagementFactory.getRuntimeMXBean().getStartTime()).atZone(ZoneId.systemDefault()).toString();

	public SystemHealth() {
		Runtime runtime = Runtime.getRuntime();

		// Stored in MB, the unit checkHealth scales usedMemory to, so memUsage divides like units.
		maxMemory = runtime.maxMemory() / 1024 / 1024; // MB
		cpuCores = runtime.availableProcessors();

		osName = System.getProperty("os.name");
		osVersion = System.getProperty("os.version");

	}

	public void checkHealth(boolean useDisk) {
		Runtime runtime = Runtime.getRuntime();

		totalMemory = runtime.totalMemory();
		freeMemory = runtime.freeMemory();
		// Subtracting before scaling means only one truncation to MB happens, not two.
		usedMemory = totalMemory - freeMemory;
		
		MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
		heapUsed = mbean.getHeapMemoryUsage().getUsed() / 1024 / 1024;
		nonHeapUsed = mbean.getNonHeapMemoryUsage().getUsed() / 1024 / 1024;
		
		totalMemory = totalMemory / 1024 / 1024; // MB
		freeMemory = freeMemory / 1024 / 1024; // MB
		usedMemory = usedMemory / 1024 / 1024; // MB
		// Percent of the maximum heap, not of the current total: 256 MB used of a 1024 MB maximum
		// gives 25.0.
		memUsage = (double) usedMemory / (double) maxMemory * 100;

		OperatingSystemMXBean osmxb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// The com.sun.management bean reports a 0..1 fraction, scaled here to percent; a negative
		// value means the figure is unavailable.
		cpuUsage = osmxb.getSystemCpuLoad() * 100;
		loadAverage = osmxb.getSystemLoadAverage();
		threadCount = ManagementFactory.getThreadMXBean().getThreadCount();
		peakThreadCount = ManagementFactory.getThreadMXBean().getPeakThreadCount();
		jvmUptime = ManagementFactory.getRuntimeMXBean().getUptime(); //milliseconds
		loadedClassCount = ManagementFactory.getClassLoadingMXBean().getLoadedClassCount();

		// Disk fields change only on request and when the root is readable; otherwise they keep
		// the last read, or zero.
		if (useDisk) {
			File root = new File("/");
			if (root.exists() && root.canRead()) {
				diskTotal = root.getTotalSpace();
				diskFree = root.getFreeSpace();
				long used = diskTotal - diskFree;
				diskUsage = ((double) used / diskTotal) * 100;
			}
		}

		long totalGcCount = 0;
		long totalGcTime = 0;
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			totalGcCount += gc.getCollectionCount();
			totalGcTime += gc.getCollectionTime();
		}
		
		// Mean milliseconds per collection since JVM start, rounded: 250 ms over 8 collections
		// gives 31.
		gcTotalAvgTime = totalGcTime > 0 ? Math.round((double)totalGcTime/totalGcCount) : 0;
		// Deltas against the previous call's totals: 10 then 14 collections give 4, so the totals
		// must be stored only after these lines.
		gcRecentCount = totalGcCount - gcTotalCount;
		gcRecentTime = totalGcTime - gcTotalTime;
		gcRecentAvgTime = gcRecentCount > 0 ? Math.round((double)gcRecentTime/gcRecentCount) : 0;
		gcTotalCount = totalGcCount;
		gcTotalTime = totalGcTime;
	}

	/**
	 * Integer division, each part taken modulo its larger unit: 90061000 ms gives "1d 1h 1m 1s".
	 */
	public String getFormattedUptime() {
		long uptimeSeconds = jvmUptime/1000;
		long uptimeMinutes = uptimeSeconds/60;
		long uptimeHours = uptimeMinutes/60;
		long uptimeDays = uptimeHours/24;

		return uptimeDays + "d " + uptimeHours % 24 + "h " + uptimeMinutes % 60 + "m " + uptimeSeconds % 60 + "s";
	}

	public String getOsName() {
		return osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public int getCpuCores() {
		return cpuCores;
	}

	public long getMaxMemory() {
		return maxMemory;
	}

	public long getTotalMemory() {
		return totalMemory;
	}

	public long getFreeMemory() {
		return freeMemory;
	}

	public long getUsedMemory() {
		return usedMemory;
	}

	public long getHeapUsed() {
		return heapUsed;
	}

	public long getNonHeapUsed() {
		return nonHeapUsed;
	}
	
	public double getMemUsage() {
		return memUsage;
	}

	public double getCpuUsage() {
		return cpuUsage;
	}

	public double getLoadAverage() {
		return loadAverage;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public int getPeakThreadCount() {
		return peakThreadCount;
	}

	public long getJvmUptime() {
		return jvmUptime;
	}

	public long getLoadedClassCount() {
		return loadedClassCount;
	}

	public long getDiskTotal() {
		return diskTotal;
	}

	public long getDiskFree() {
		return diskFree;
	}

	public double getDiskUsage() {
		return diskUsage;
	}

	public String getGcName() {
		return gcName;
	}

	public long getGcTotalCount() {
		return gcTotalCount;
	}

	public long getGcTotalTime() {
		return gcTotalTime;
	}

	public long getGcTotalAvgTime() {
		return gcTotalAvgTime;
	}

	public long getGcRecentCount() {
		return gcRecentCount;
	}

	public long getGcRecentTime() {
		return gcRecentTime;
	}

	public long getGcRecentAvgTime() {
		return gcRecentAvgTime;
	}

	public String getJvmStartTime() {
		return jvmStartTime;
	}
}
