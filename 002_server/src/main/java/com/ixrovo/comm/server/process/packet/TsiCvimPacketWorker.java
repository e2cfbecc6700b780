/*
 * A worker thread that drains a bounded queue of TSI CPU packets, parses each one, publishes the
 * parsed data to Kafka and can log its timing. add() enqueues without blocking from any thread,
 * and run() takes packets one by one and passes them to process(). process() drops packets whose
 * node is null or unregistered, or that have waited more than 3000 ms, then branches into
 * disconnect or data handling. Both handlers stamp par, end and avg timing before
 * logPacketIfNeeded logs inline or hands off to the logging process. After each packet, run()
 * calls the node's packetProcessingFinished, and the loop ends on the SHUTDOWN_PACKET sentinel or
 * an interrupt.
 */
package com.ixrovo.comm.server.process.packet;

import com.ixrovo.comm.server.config.TraceConfig;
import com.ixrovo.comm.server.config.TsiCvimServerConfig;
import com.ixrovo.comm.server.kafka.KafkaProducerService;
import com.ixrovo.comm.server.process.AbstractTsiCvimWorker;
import com.ixrovo.comm.server.process.logging.TsiCvimLoggingProcess;
import com.ixrovo.comm.server.protocol.AbstractTsiPacket;
import com.ixrovo.comm.server.protocol.TsiCpuAddPacket;
import com.ixrovo.comm.server.protocol.TsiCpuDisconnected;
import com.ixrovo.comm.server.protocol.TsiCpuPacket;
import com.ixrovo.comm.server.protocol.TsiCvimProtocolSpec;
import com.ixrovo.comm.server.protocol.enums.eOpCode;
import com.ixrovo.comm.server.vo.TsiNodeVo;
import com.ixrovo.common.spring.SpringUtils;
import com.ixrovo.common.utils.TimeUtils;

import io.netty.buffer.ByteBufUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Worker thread that processes incoming TSI packets.
 * This class implements a work queue pattern where packets are queued and processed by this worker.
 */
public class TsiCvimPacketWorker extends AbstractTsiCvimWorker implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(TsiCvimPacketWorker.class);
	
	/** Special shutdown packet used to signal worker thread to terminate */
	public static final AbstractTsiPacket SHUTDOWN_PACKET = new TsiCpuPacket(-1, 0, 0, 0, 0);

	/** Blocking queue for incoming packets */
	private final LinkedBlockingQueue<AbstractTsiPacket> DATA_QUEUE;
	/** Service for sending messages to Kafka */
	private final KafkaProducerService kafkaProducer;
	/** Process for asynchronous logging */
	private final TsiCvimLoggingProcess loggingProcess;
	
	/** Configuration for tracing/logging options */
	private final TraceConfig traceConfig;
	/** Server-wide configuration settings */
	private final TsiCvimServerConfig serverConfig;
	/** Flag to determine if asynchronous logging thread should be used */
	private final boolean useLoggingThread;
	
	/** Date formatter for logging timestamps */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Constructor for TsiCvimPacketWorker
	 * 
	 * @param idx Index of the worker thread for identification
	 * @param qSize Capacity of the packet queue
	 * @param kafkaProducer Service for sending data to Kafka
	 * @param useLoggingThread Whether to use a separate thread for logging
	 */
	public TsiCvimPacketWorker(int idx, int qSize, KafkaProducerService kafkaProducer, boolean useLoggingThread) {

		this.idx = idx;
		this.qSize = qSize;
		this.kafkaProducer = kafkaProducer;
		this.useLoggingThread = useLoggingThread;

		// The queue is bounded by qSize, so add() can fail once qSize packets are waiting;
		// LinkedBlockingQueue rejects a qSize of zero or less with IllegalArgumentException.
		DATA_QUEUE = new LinkedBlockingQueue<AbstractTsiPacket>(qSize);
		// The logging process and both configs are fetched through SpringUtils rather than passed
		// in, so construction depends on those beans being available.
		this.loggingProcess = SpringUtils.getBean(TsiCvimLoggingProcess.class);
		
		
		this.traceConfig = SpringUtils.getBean(TraceConfig.class);
		this.serverConfig = SpringUtils.getBean(TsiCvimServerConfig.class);
		
	}

	/**
	 * Main thread execution method.
	 * Continuously processes packets from the queue until shutdown signal received or interrupted.
	 */
	@Override
	public void run() {

		log.info("PacketWorker({}): {} Start. QSIZE: {}", idx, Thread.currentThread().getName(), qSize);

		try {
		
			while (!Thread.currentThread().isInterrupted()) {
				
				AbstractTsiPacket packet = null;
				try {

					// take() blocks until a packet arrives; an interrupt while waiting is handled
					// by the InterruptedException branch below.
					packet = DATA_QUEUE.take();
					
					if (packet == SHUTDOWN_PACKET) {
						log.info("PacketWorker({}): Shutdown signal received. Exiting...", idx);
						break; // 종료 신호 받으면 루프 탈출
					}

					this.process(packet);

				} catch (InterruptedException ie) {

					// 스레드 인터럽트 처리
					log.warn("PacketWorker({}): {} Interrupted. Exiting...", idx, Thread.currentThread().getName());
					// Re-setting the interrupt flag keeps the interrupt visible to code further up
					// the stack after the loop is left.
					Thread.currentThread().interrupt(); // 인터럽트 상태 유지
					break;
					
				} catch (Exception e) {
					
	
					// A packet that fails during process() is reported with its node key and
					// connection state, not the exception text; the exception message is only
					// logged when no packet was taken.
					if (packet != null) {						
						TsiCpuPacket cpuPacket = (TsiCpuPacket) packet;
						TsiNodeVo nodeVo = (TsiNodeVo) cpuPacket.getObj();
						if (nodeVo != null) {							
							log.warn("PacketWorker({}): {} Node: {}, Network Conn: {}", idx, Thread.currentThread().getName(), nodeVo.getKey(), nodeVo.isConnect());
						}
					} else {
						
						log.error("PacketWorker({}): {} Exception: {}", idx, Thread.currentThread().getName(), e.getMessage());
					}
				
				} finally {
					
					// The finally block also runs on the shutdown break, so the sentinel is
					// excluded here. Every real packet that has a node gets
					// packetProcessingFinished, whether processing succeeded, returned early or
					// threw.
					if (packet != null && packet != SHUTDOWN_PACKET) {
						TsiNodeVo nodeVo = (TsiNodeVo) ((TsiCpuPacket) packet).getObj();
						if (nodeVo != null) {
							nodeVo.packetProcessingFinished((TsiCpuPacket) packet);					
						}
					}
				}
				
			} // while
		
		} finally {
			
			log.info("PacketWorker({}): {} Stopped.", idx, Thread.currentThread().getName());
		}
	}

	/**
	 * Adds a packet to the processing queue.
	 * 
	 * @param object Packet to be processed
	 * @return true if packet was successfully queued, false otherwise
	 */
	@Override
	public boolean add(Object object) {

		boolean offer = false;
		AbstractTsiPacket packet = (AbstractTsiPacket) object;
		try {			
			
			// offer() returns false at once when the queue is full instead of blocking the caller.
			// The packet is then dropped, and the log shows size, capacity, remaining space and
			// time since receipt.
			offer = DATA_QUEUE.offer(packet);
			if (!offer) {
				// The MDC id tags this error line with the node id and is cleared straight away,
				// so it does not stick to the calling thread's later log lines.
				MDC.put("id", Long.toString(packet.getNodeId()));
				log.error("PacketWorker({}): Queue.offer(Full): {}, {}/{}/{}, {}, {}", idx, packet.getNodeId(), this.DATA_QUEUE.size(), this.qSize, this.DATA_QUEUE.remainingCapacity(), TimeUtils.elapsedTime(packet.getRcv()), Thread.currentThread().getName());
				MDC.clear();
			}
					
		} catch (Exception e) {
	
			MDC.put("id", Long.toString(packet.getNodeId()));
			log.error("PacketWorker({}): Queue.offer: Exception: {}, {}, {}", idx, packet.getNodeId(), Thread.currentThread().getName(), e.getMessage());
			MDC.clear();
		}
		
		return offer;
	}

	/**
	 * Processes a single packet from the queue.
	 * Handles different types of packets (regular data, add-on, or disconnection messages).
	 * 
	 * @param object Packet to be processed
	 */
	@Override
	public void process(Object object) {

		AbstractTsiPacket packet = (AbstractTsiPacket) object;
		TsiCpuPacket cpuPacket = (TsiCpuPacket) packet;
		TsiNodeVo nodeVo = (TsiNodeVo) cpuPacket.getObj();
		long nodeId = packet.getNodeId();

		if (nodeVo == null) {
			log.error("Packet process NodeVo is null: {}, {}", nodeId, Thread.currentThread().getName());
			return;
		}
		
		// Packets of unregistered nodes are dropped without any log line.
		if (!nodeVo.isRegistered()) {
			return;
		}
	
		// The pop time is also the reference for the delay check. For example, a packet received
		// 3.5 seconds earlier gives 3500 ms, which is over 3000, so it is skipped.
		long curr = System.nanoTime();
		packet.setPop(curr);

		// The MDC is set only after the early returns above and is cleared in finally, so every
		// path past this point leaves it empty.
		MDC.put("id", nodeVo.getKey());
		try {	

			// 너무 오래 대기한 패킷은 처리하지 않음
			if (isPacketDelayed(cpuPacket, curr)) return;
			
			if (isDisconnectedPacket(cpuPacket)) {
				handleDisconnectedPacket(cpuPacket, nodeVo);
			} else {
				handleDataPacket(cpuPacket, nodeVo);
			}
			
		} finally {
			MDC.clear();
		}

	}



	private void handleDataPacket(TsiCpuPacket cpuPacket, TsiNodeVo nodeVo) {
		// Parsing must come first because it fills the node, test and cvim data that sendToKafka
		// reads. par marks parse completion, end marks completion of the sends, and avg is derived
		// from the receive time.
		if (!parseAndValidate(cpuPacket, nodeVo)) return;
	
		cpuPacket.setPar(System.nanoTime());
		sendToKafka(cpuPacket, nodeVo);
		cpuPacket.setEnd(System.nanoTime());
		cpuPacket.setAvg(this.calcProcessTime(cpuPacket.getRcv()));
	
		this.logPacketIfNeeded(cpuPacket, nodeVo);
		
	}
		
	private void sendToKafka(TsiCpuPacket cpuPacket, TsiNodeVo nodeVo) {

		// Each of the three streams is sent only when the node's own flag allows it and the parsed
		// data exists.
		if (nodeVo.isSendNode() && cpuPacket.getNodeData() != null)
			kafkaProducer.sendNode(Long.toString(nodeVo.getNodeId()), cpuPacket.getNodeData());
		if (nodeVo.isSendTest() && cpuPacket.getTestData() != null)
			kafkaProducer.sendTest(nodeVo.getNodeId(), cpuPacket.getTestData());
		if (nodeVo.isSendCvim() && cpuPacket.getCvimData() != null)
			kafkaProducer.sendCvim(nodeVo.getNodeId(), cpuPacket.getCvimData());
	
		// Extra nodes carried in the packet are sent under the parent node's flags, and their data
		// is not null-checked here.
		if (cpuPacket.getAddNodes() != null) {
			for (TsiCpuAddPacket addNodePacket : cpuPacket.getAddNodes()) {
				if (nodeVo.isSendNode()) kafkaProducer.sendNode(Long.toString(addNodePacket.getNodeId()), addNodePacket.getNodeData());
				if (nodeVo.isSendCvim()) kafkaProducer.sendCvim(addNodePacket.getNodeId(), addNodePacket.getCvimData());
			}
		}
	}
	
	private boolean parseAndValidate(TsiCpuPacket cpuPacket, TsiNodeVo nodeVo) {
		
		try {
			// A result of 0 means success; any other value is treated as an error number and
			// logged.
			int result = cpuPacket.parsing(nodeVo, serverConfig.isCheckPacket());
			if (result == 0) {
				return true; // 파싱 성공
			}
			
			// 연결 여부에 따라 처리
			if (!nodeVo.isConnect()) {
				// For a disconnected node, only a one-line error is written and the hex dump is
				// skipped.
				log.error("parsing: errno({}), NodeId: {}, Disconnected.", result, nodeVo.getNodeId());
				return false;
			}
			
			// 에러 버퍼 로깅
			if (cpuPacket.getBuf() != null) {
				byte version = 0;
				byte[] buf = cpuPacket.getBuf();
				// The version byte is read only when the buffer reaches INDEX_VERSION; otherwise
				// it is logged as 0.
				if (buf.length > TsiCvimProtocolSpec.INDEX_VERSION) version = buf[TsiCvimProtocolSpec.INDEX_VERSION];
				log.error("parsing: errno({}), NodeId: {}, version: {}", result, nodeVo.getNodeId(), version);
				log.error("parsing: {}", ByteBufUtil.hexDump(buf));
			}
			
		} catch (Exception e) {
			log.warn("Node: {}, CPU Packet parsing error: {}, connect: {}, {}", nodeVo.getNodeId(), Thread.currentThread().getName(), nodeVo.isConnect(), e.getMessage());			
		}

		// Reached both after a logged parse error and after an exception, so the caller skips
		// Kafka and logging.
		return false;
	}

	private void handleDisconnectedPacket(TsiCpuPacket packet, TsiNodeVo nodeVo) {
		// The cast relies on isDisconnectedPacket having matched the disconnect opcode.
		TsiCpuDisconnected disconnected = (TsiCpuDisconnected) packet;
	
		try {
			// A failed parse returns before any timing stamp, send or log.
			if (!disconnected.parsing(nodeVo)) return;
			
			packet.setPar(System.nanoTime());
	
			// Disconnect packets publish only on the cvim stream, for the node and for each
			// attached extra node.
			if (nodeVo.isSendCvim() && disconnected.getCvimData() != null)
				kafkaProducer.sendCvim(disconnected.getNodeId(), disconnected.getCvimData());
	
			if (nodeVo.isSendCvim() && disconnected.getAddNodes() != null) {
				for (TsiCpuPacket addNodePacket : disconnected.getAddNodes()) {
					kafkaProducer.sendCvim(addNodePacket.getNodeId(), addNodePacket.getCvimData());
				}
			}

			packet.setEnd(System.nanoTime());
			packet.setAvg(this.calcProcessTime(packet.getRcv()));
			
			this.logPacketIfNeeded(packet, nodeVo);
	
		} catch (Exception e) {
			// Exceptions are logged only while the node still reports a connection.
			if (nodeVo.isConnect()) {
				log.warn("Node: {}, Disconnect parsing error: {}, connect: {}, {}",
					nodeVo.getNodeId(), Thread.currentThread().getName(), nodeVo.isConnect(), e.getMessage());
			}
		}
	}


	private boolean isDisconnectedPacket(TsiCpuPacket packet) {
		return packet.getOpCode() == eOpCode.TSI_CPU_DISCONNECTED.getValue();
	}


	private boolean isPacketDelayed(TsiCpuPacket packet, long curr) {
		long delayMillis = TimeUnit.NANOSECONDS.toMillis(curr - packet.getRcv());
		// The 3000 ms limit is measured against nanoTime-based receive times, so both values must
		// come from System.nanoTime.
		if (delayMillis > 3000L) {
			log.warn("Packet skip::: {}, {} ms.", packet.getNodeId(), delayMillis);
			return true;
		}
		return false;
	}

	private void logPacketIfNeeded(AbstractTsiPacket packet, TsiNodeVo nodeVo) {

		 // Logging happens when global node logging is on or the node's dump flag is set.
		 if (traceConfig.isNodeLogging() || nodeVo.isDump()) {
			 
	        // 메인 패킷 로깅
	        if (useLoggingThread) {
	            // The queue index comes from the node, so all packets of one node go to the
	            // logging queue that getLogQIdx selects.
	            this.loggingProcess.add(packet, nodeVo.getLogQIdx());
	        } else {
	            this.logging(packet);
	        }

	        // 추가 노드 로깅 (CPU 패킷인 경우)
	        if (packet instanceof TsiCpuPacket) {
	            TsiCpuPacket cpuPacket = (TsiCpuPacket) packet;
	            if (cpuPacket.getAddNodes() != null) {
	                for (TsiCpuAddPacket addNodePacket : cpuPacket.getAddNodes()) {
	                    // Extra node packets inherit the parent's timing stamps, so their log
	                    // lines report the same job and average times.
	                    addNodePacket.setAdd(packet.getAdd());
	                    addNodePacket.setPop(packet.getPop());
	                    addNodePacket.setPar(packet.getPar());
	                    addNodePacket.setEnd(packet.getEnd());
	                    addNodePacket.setAvg(packet.getAvg());

	                    if (useLoggingThread) {
	                        this.loggingProcess.add(addNodePacket, nodeVo.getLogQIdx());
	                    } else {
	                        this.logging(addNodePacket);
	                    }
	                }
	            }
	        }
	    }
	}

	private void logging(AbstractTsiPacket packet) {

		// job is the span from receipt to end. The collect time converts the packet's timespec
		// seconds to milliseconds for Date.
		long job = packet.getEnd() - packet.getRcv();

		Date date = new Date(packet.getTimespec().times()*1000L);
		String collectTime = sdf.format(date);
		log.info("{} Node: {},        Job: {} {}, {} bytes, Average {}", collectTime, packet.getNodeId(), TimeUtils.elapsedTimeStr(job), Thread.currentThread().getName(), packet.getPacketLength(), TimeUtils.elapsedTimeStr(packet.getAvg()));		

	}

	@Override
	public void report() {

		// Shows capacity, current fill and free space of the queue, plus the average time kept in
		// avgTime.
		log.info("PacketWorker({}), Queue Total/Size/Remain: {}/{}/{}, Average: {}, {}", idx, this.qSize, this.DATA_QUEUE.size(), this.DATA_QUEUE.remainingCapacity(), TimeUtils.elapsedTimeStr(this.avgTime), Thread.currentThread().getName());
		
	}

	/**
	 * Returns the live queue, not a copy, so packets put through it reach run() without add()'s
	 * full-queue logging.
	 */
	public LinkedBlockingQueue<AbstractTsiPacket> getDATA_QUEUE() {
		return DATA_QUEUE;
	}

	public KafkaProducerService getKafkaProducer() {
		return kafkaProducer;
	}

	public TsiCvimLoggingProcess getLoggingProcess() {
		return loggingProcess;
	}

	public TraceConfig getTraceConfig() {
		return traceConfig;
	}

	public TsiCvimServerConfig getServerConfig() {
		return serverConfig;
	}

	public boolean isUseLoggingThread() {
		return useLoggingThread;
	}

	public SimpleDateFormat getSdf() {
		return sdf;
	}

}
