/*
 * Consumes database jobs from a bounded queue on its own thread. add offers an object without
 * blocking; run takes items one at a time and passes each to process, which chooses a mapper
 * insert or update by the object's dbms type. The loop ends on the shared SHUTDOWN_PACKET or on
 * interrupt. Each AbstractDbmsVo updates the average processing time, and any call slower than 500
 * ms is logged.
 */
package com.ixrovo.comm.server.process.dbms;

import com.ixrovo.comm.server.dao.mariadb.mapper.TsiCommServerMapper;
import com.ixrovo.comm.server.process.AbstractTsiCvimWorker;
import com.ixrovo.comm.server.vo.mariadb.AbstractDbmsVo;
import com.ixrovo.comm.server.vo.mariadb.AlarmOccrVo;
import com.ixrovo.comm.server.vo.mariadb.CommStatusVo;
import com.ixrovo.comm.server.vo.mariadb.KafkaTransVo;
import com.ixrovo.comm.server.vo.mariadb.NodeIpAddrVo;
import com.ixrovo.comm.server.vo.mariadb.NodeStatusVo;
import com.ixrovo.comm.server.vo.mariadb.ProcessExitVo;
import com.ixrovo.common.spring.SpringUtils;
import com.ixrovo.common.utils.Elapsed;
import com.ixrovo.common.utils.TimeUtils;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsiCvimDbmsWorker extends AbstractTsiCvimWorker implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(TsiCvimDbmsWorker.class);
	/**
	 * run checks this by reference, so only this exact instance stops a worker; another
	 * ProcessExitVo with the same type would reach process instead.
	 */
	public static final ProcessExitVo SHUTDOWN_PACKET = new ProcessExitVo(AbstractDbmsVo.DBMS_NONE);

	private final LinkedBlockingQueue<Object> DATA_QUEUE;
	private final TsiCommServerMapper tsiCommServerMapper;

	public TsiCvimDbmsWorker(int idx, int qSize) {
		this.idx = idx;
		this.qSize = qSize;
		// Capacity is fixed here; once the queue is full, add rejects new objects rather than
		// waiting for room.
		DATA_QUEUE = new LinkedBlockingQueue<Object>( qSize );
		// The mapper is fetched once, at construction, and shared by every job this worker
		// processes.
		this.tsiCommServerMapper = SpringUtils.getBean(TsiCommServerMapper.class);
	}

	public void run() {
		log.info("DbmsWorker({}): {} Start. QSIZE: {}", idx, Thread.currentThread().getName(), qSize );

		try {
			while (!Thread.currentThread().isInterrupted()) {
				try {
	                Object object = DATA_QUEUE.take();
	                if( object == SHUTDOWN_PACKET ) {
	                    log.info("DbmsWorker({}): Shutdown signal received. Exiting...", idx);
	                    return;
	                }
	                process(object);
				}
				catch (InterruptedException ie) {
					log.warn("DbmsWorker({}): {} Interrupted. Exiting...", idx, Thread.currentThread().getName());
					// Restoring the interrupt flag keeps the interrupt visible to the executor
					// after the worker returns.
					Thread.currentThread().interrupt();
                    return;
				}
				catch (Exception e) {
					// Any other failure is logged and the loop keeps taking items, so one bad item
					// does not stop the worker.
					log.error("DbmsWorker({}): {} Exception: {}", idx, Thread.currentThread().getName(), e.getMessage());
				}
			}
		}
		finally {
			log.info("DbmsWorker({}): {} Stopped.", idx, Thread.currentThread().getName());
		}
	}

    public boolean add(Object object) {
    	boolean offer = false;
    	try {
    		// offer returns at once; false means the queue is full, and the object is dropped
    		// after the log line below.
    		offer = DATA_QUEUE.offer(object);
	        if( !offer ) {
		        log.error("DbmsWorker({}): Queue.offer(Full): {}/{}/{}, {}, {}", idx,
		        		DATA_QUEUE.size(), qSize, DATA_QUEUE.remainingCapacity(), object, Thread.currentThread().getName() );
	        }
    	}
    	catch(Exception e) {
 	        log.error("DbmsWorker({}): Queue.offer: Exception: {}, {}, {}", idx, object.toString(), Thread.currentThread().getName(), e.getMessage() );
    	}
    	return offer;
    }

    public void process(Object object) {
    	Elapsed elapsed = new Elapsed();
        String job = "Unknown";
        int count = 0;
    	if( object instanceof AbstractDbmsVo ) {
        	AbstractDbmsVo dbmsVo = (AbstractDbmsVo)object;
        	try {
	            // Each known type maps to one mapper call and counts as one item. A type that
	            // matches none of these branches is skipped without a log line, but it still
	            // updates the average.
	            if( dbmsVo.getDbmsType() == AbstractDbmsVo.DBMS_TPMS_STAT_1S ) {
	            	job = "CommTpHs";
	            	count = 1;
	            	tsiCommServerMapper.insertCommTpsHs( (CommStatusVo) dbmsVo );
	            }
	            else if( dbmsVo.getDbmsType() == AbstractDbmsVo.DBMS_KAFKA_TRANS_HS ) {
	            	job = "KafkaTransHs";
	            	count = 1;
	            	tsiCommServerMapper.insertKafkaTransHs( (KafkaTransVo) dbmsVo );
	            }
	            else if( dbmsVo.getDbmsType() == AbstractDbmsVo.DBMS_NODE_STATUS ) {
	            	job = "NodeStatus";
	            	count = 1;
	            	tsiCommServerMapper.updateNodeStatus( (NodeStatusVo) object );
	            }
	            else if( dbmsVo.getDbmsType() == AbstractDbmsVo.DBMS_ALARM_OCCR_HS ) {
	            	job = "AlarmOccr";
	            	count = 1;
	            	tsiCommServerMapper.insertAlarmOccrHs( (AlarmOccrVo) object );
	            }
	            else if( dbmsVo.getDbmsType() == AbstractDbmsVo.DBMS_NODE_IP_UPDATE ) {
	            	job = "NodeIpAddr";
	            	count = 1;
	            	tsiCommServerMapper.updateNodeIpAddr( (NodeIpAddrVo) object );
	            }
			} catch (Exception e) {
		        // A failed write is logged and not retried; the timing update below still runs.
		        log.error("DbmsWorker.process: {}, {}, Exception: {}", job, dbmsVo, e.getMessage() );
			}
        	// calcProcessTime subtracts createTime from System.nanoTime, so createTime must be a
        	// nanoTime reading; the average therefore includes the time the item spent waiting in
        	// the queue.
        	calcProcessTime(dbmsVo.getCreateTime());
        }
        else {
            // Objects that are not AbstractDbmsVo are only logged; they do not update the average
            // or the processed count.
            log.error("DbmsWorker.process: Unknown Object Class: {}", object.getClass().getSimpleName() );
        }
        // Measures only this call, unlike the average above, which starts from the object's
        // creation time.
        if( elapsed.milliSeconds() > 500 ) {
            log.warn("{}: {} EA. {} {}", job, count, TimeUtils.elapsedTimeStr(elapsed.nanoSeconds()), Thread.currentThread().getName() );
        }
    }

    public void report() {
        // Logs capacity, current depth and free slots, for example 30/5/25, followed by the
        // average processing time.
        log.info("DbmsWorker({}), Queue Total/Size/Remain: {}/{}/{}, Average: {}, {}", idx,
        		qSize, DATA_QUEUE.size(), DATA_QUEUE.remainingCapacity(), TimeUtils.elapsedTimeStr(avgTime), Thread.currentThread().getName() );

    }

	public LinkedBlockingQueue<Object> getDATA_QUEUE() {
		return DATA_QUEUE;
	}

	public TsiCommServerMapper getTsiCommServerMapper() {
		return tsiCommServerMapper;
	}

}
