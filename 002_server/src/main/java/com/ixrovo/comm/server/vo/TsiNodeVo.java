package com.ixrovo.comm.server.vo;

import com.ixrovo.comm.server.protocol.TsiCpuPacket;
import com.ixrovo.comm.server.repository.TsiAlarmManager;
import com.ixrovo.common.utils.Counter;

import io.netty.channel.Channel;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Getter
@Setter
@Slf4j
public class TsiNodeVo {
    private long nodeId;
    private String ipAddr;
	
	/** TEST 노드여부(자동 설정은 아님) */
	private boolean sendTest;
	/** NOTI(04) 정보 전송 대상 노드 여부(자동 설정은 아님) */
	private boolean sendNode;
	/** CVIM(4006) 정보 전송 대상 노드 여부(자동 설정은 아님) */
	private boolean sendCvim;
	/** ALC(06) 패킷에서 타 장치 연계에 따른 추가 연결 노드 설정 여부(자동 설정은 아님) */
	private boolean addNodeEnabled;
	/** 현재 연결된 채널 정보 */
	private Channel channel;
	/** TSI Node 자체 등록여부(sendNode 또는 sendTest 가 설정된 것으로 판단하면 됨) */
	private boolean registered;
	/** failOver가 복구 가능한 Node 여부(현재는 다 true로 설정되어있음) */
	private boolean installed;
	/** failOver가 복구 가능한 Node 에 대한 forCheck 여부(다시 설치되었음을 확인해야 하는 경우 true) */
	private boolean checkInstalled;
	
	private Counter connectCount;
	private Counter disconnectCount;
	
	/** ALC(06)패킷에서의 addNode tcp 처리부 */
	TsiNodeAddVo tsiNodeAddVo;
	
	/** Session Connect Time (Last Connect Time) */
	protected long connectTm;
	/** Session Disconnect Time (Last Disconnect Time) */
	protected long disconnectTm;
	/** Receive Packet Of final Time */
	protected long lastCommTm;

	protected long recvTime, handleTime, queueTime, endTime;
	private boolean dump;
	private boolean tcpDump;
	private int pktQIdx;
	private int dbmsQIdx;
	private int logQIdx;
	private int sigCount;

	@Getter
    private final AtomicLong lastProcessTime = new AtomicLong(0);
    @Getter
    private final AtomicLong droppedPacketCount = new AtomicLong(0);
    @Getter
    private final AtomicInteger pendingPacketCount = new AtomicInteger(0);
    @Getter
    private final AtomicLong overlappingPacketCount = new AtomicLong(0);
    @Getter
    private final AtomicLong averageProcessingTimeNanos = new AtomicLong(0);

	public TsiNodeVo(long nodeId, String ipAddr, boolean sendTest, boolean sendNode, boolean sendCvim) {
		this.connectCount = new Counter();
		this.disconnectCount = new Counter();
		
		this.nodeId = nodeId;
		this.ipAddr = ipAddr;
		this.sendTest = sendTest;
		this.sendNode = sendNode;
		this.sendCvim = sendCvim;
		this.addNodeEnabled = false;
		this.channel = null;
		
		this.installed = true;
		this.checkInstalled = true;
		this.connectTm = 0L;
		this.disconnectTm = 0L;
		this.lastCommTm = 0L;
		
		this.dump = false;
		this.tcpDump = false;
		this.pktQIdx = 0;
		this.dbmsQIdx = 0;
		this.logQIdx = 0;
		this.sigCount = 0;
		
		this.tsiNodeAddVo = null;
	}
	
	public boolean isConnect() { return channel != null; }

	/**
	 * 패킷 처리 가능 여부를 확인한다.
	 * <p>
	 * 마지막 처리 시간으로부터 지정된 지연 시간이 경과했는지 확인합니다.
	 * 처리 가능하면 true를, 아니면 false를 반환한다.
	 *
	 * @param delayMillis 처리 지연 시간(밀리초)
	 * @return 패킷 처리 가능 여부
	 */
	public synchronized boolean isProcessable(long delayMillis) {
		long now = System.currentTimeMillis();
		long last = lastProcessTime.get();
		// The check and the update run under one lock. A rejected call counts as dropped and does
		// not move the window. Example: delay 100, last 1000, now 1050, so the packet is dropped.
		if (now - last < delayMillis) {
			droppedPacketCount.incrementAndGet();
			return false;
		}

		lastProcessTime.set(now);
		return true;
	}

	public long getDroppedPacketCount() {
		return droppedPacketCount.get();
	}

	public void packetProcessingStarted() {
		// getAndIncrement returns the count before this packet, so a value above zero means
		// another packet was still being processed.
		if (pendingPacketCount.getAndIncrement() > 0) {
			overlappingPacketCount.incrementAndGet();
		}
	}

	public void packetProcessingFinished(TsiCpuPacket pd) {
		pendingPacketCount.decrementAndGet();
		if (pd.getEnd() > 0) {
			// The start timestamp is subtracted from System.nanoTime, so it has to come from the
			// same clock. Zero means no start time was recorded.
			long startTime = pd.getTimespec().timestamp();
			if (startTime > 0) {
				long duration = System.nanoTime() - startTime;
				updateAverageProcessingTime(duration);
			}
		}
	}

	public long getOverlappingPacketCount() {
		return overlappingPacketCount.get();
	}

	public synchronized void updateAverageProcessingTime(long processingTime) {
		long avg = averageProcessingTimeNanos.get();
		// A zero average is taken to mean no sample yet.
		if (avg == 0) {
			averageProcessingTimeNanos.set(processingTime);
		} else {
			// Each new sample carries half the weight, so this is not a true mean. Example:
			// average 100 and sample 300 give 200.
			avg = (avg + processingTime) / 2;
			averageProcessingTimeNanos.set(avg);
		}
	}

	public long getAverageProcessingTimeMicros() {
		return TimeUnit.NANOSECONDS.toMicros(averageProcessingTimeNanos.get());
	}

	public synchronized void setConnect(Channel ch) {
		channel = ch;
		if(ch != null) {
			connectCount.increment();
			connectTm = System.currentTimeMillis();
		} else {
			disconnectCount.increment();
			disconnectTm = System.currentTimeMillis();
		}
	}

	public synchronized Channel connectChannel(Channel ch, TsiAlarmManager alarmManager, String remoteAddr) {
		Channel prevCh = channel;
		// Only an active channel that differs from the new one is alarmed and closed. Reconnecting
		// with the same channel still counts as a new connect.
		if(prevCh != null && prevCh.isActive() && prevCh != ch) {
			alarmManager.alarmDupConnect(getNodeId(), getIpAddr(), remoteAddr);
			prevCh.close();
		}
		setConnect(ch);
		return prevCh;
	}
	
	public synchronized boolean disconnectChannel(Channel ch) {
		// Compares by reference, so a late close of an old channel cannot clear a newer one.
		if(channel == ch) {
			setConnect(null);
			return true;
		}
		return false;
	}
	
	public String getKey() {
		return String.valueOf(nodeId);
	}
}
