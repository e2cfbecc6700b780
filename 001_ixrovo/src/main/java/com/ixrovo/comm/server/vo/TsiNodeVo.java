package com.ixrovo.comm.server.vo;

import com.ixrovo.app.common.cpu.dto.TsiCvimDto;
import com.ixrovo.app.common.utils.Counter;

import io.netty.channel.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class TsiNodeVo.
 */
public class TsiNodeVo {
	
	/** The Constant log. */
	private static final Logger log = LoggerFactory.getLogger(TsiNodeVo.class);
	
	/** The node id. */
	private long nodeId;
	
	/** The send test. */
	private boolean sendTest;
	
	/** The send node. */
	private boolean sendNode;
	
	/** The send cvim. */
	private boolean sendCvim;
	
	/** The add node enabled. */
	private boolean addNodeEnabled;
	
	/** The channel. */
	private Channel channel;
	
	/** The registered. */
	private boolean registered;
	
	/** The installed. */
	private boolean installed;
	
	/** The check installed. */
	private boolean checkInstalled;
	
	/** The connect count. */
	private Counter connectCount;
	
	/** The disconnect count. */
	private Counter disconnectCount;
	
	/** The recv packets. */
	private Counter recvPackets;
	
	/** The send packets. */
	private Counter sendPackets;
	
	/** The tsi cvim dto. */
	private TsiCvimDto tsiCvimDto;
	
	/** The tsi node add vo. */
	TsiNodeAddVo tsiNodeAddVo;

	/** The connect tm. */
	protected long connectTm;
	
	/** The disconnect tm. */
	protected long disconnectTm;
	
	/** The last comm tm. */
	protected long lastCommTm;
	
	/** The recv time. */
	protected long recvTime;
	
	/** The handle time. */
	protected long handleTime;
	
	/** The queue time. */
	protected long queueTime;
	
	/** The end time. */
	protected long endTime;
	
	/** The raw bytes. */
	private byte[] rawBytes;
	
	/** The node packet. */
	private byte[] nodePacket;

	/**
	 * Instantiates a new tsi node vo.
	 *
	 * @param nodeId the node id
	 * @param sendTest the send test
	 * @param sendNode the send node
	 * @param sendCvim the send cvim
	 */
	@SuppressWarnings("deprecation")
	public TsiNodeVo(final long nodeId, final boolean sendTest, final boolean sendNode, final boolean sendCvim) {
		// Counters are created up front so their getters never return null unless a setter later
		// passes null.
		this.connectCount = new Counter();
		this.disconnectCount = new Counter();
		this.recvPackets = new Counter();
		this.sendPackets = new Counter();
		// One-byte arrays rather than null, so the getters return a non-null array before any
		// packet is stored.
		this.rawBytes = new byte[1];
		this.nodePacket = new byte[1];
		
		this.nodeId = nodeId;
		this.sendTest = sendTest;
		this.sendNode = sendNode;
		this.sendCvim = sendCvim;
		this.addNodeEnabled = false;
		// Starts disconnected without counting a disconnect; only setConnect(null) counts one.
		this.channel = null;
		// Both flags start true, while registered and addNodeEnabled start false.
		this.installed = true;	// default
		this.checkInstalled = true;	// default
		
		this.connectTm = 0;
		this.disconnectTm = 0;
		this.lastCommTm = 0;
	}
	
	/**
	 * Inits the packet.
	 */
	public void initPacket() {
		this.tsiCvimDto = new TsiCvimDto();
		// The DTO copies the node id at this moment; a later setNodeId does not update it, and
		// each call discards the previous DTO.
		this.tsiCvimDto.setNodeId(this.nodeId);
	}

	/**
	 * Checks if is connect.
	 *
	 * @return true, if is connect
	 */
	public boolean isConnect() {
		// Only checks that a channel reference is held, not whether that channel is still active.
		return this.channel != null;
	}

	/**
	 * Sets the connection channel and updates the connect/disconnect count and time.
	 *
	 * @param channel the new channel, or null on disconnect
	 */
	public void setConnect(final Channel channel) {
		// A null channel marks a disconnect. Every call bumps one of the two counters, so two null
		// calls in a row count two disconnects.
		this.channel = channel;
		if (channel != null) {
			this.connectCount.increment();
			// Times come from System.currentTimeMillis(), so they are epoch milliseconds; 0 means
			// the event has not happened yet.
			this.connectTm = System.currentTimeMillis();
		} else {
			this.disconnectCount.increment();
			this.disconnectTm = System.currentTimeMillis();
		}
	}
	
	/**
	 * Gets the key.
	 *
	 * @return the key
	 */
	public String getKey() {
		// The key is the decimal form of nodeId, so calling setNodeId changes the key of an object
		// already stored under the old one.
		return String.valueOf(this.nodeId);
	}
	
	/**
	 * Gets the test packet.
	 *
	 * @return the test packet
	 */
	public byte[] getTestPacket() {
		return null;
	}
	
	/**
	 * Gets the cvim packet.
	 *
	 * @return the cvim packet
	 */
	public byte[] getCvimPacket() {
		return null;
	}

	/**
	 * Make node packet.
	 *
	 * @param length the length
	 */
	public void makeNodePacket(final int length) {
		// Cleared first, so any length of 6 or less leaves nodePacket null rather than keeping the
		// previous buffer or the one-byte default; callers must check for null after this call.
		this.nodePacket = null;
		if (length > 6 ) {
			// The buffer is the given length minus 6 bytes, so a length of 20 gives a 14-byte
			// buffer and a length of 7 gives 1 byte.
			int packetLen = length - 2 - 1 - 1 - 2;
			this.nodePacket = new byte[packetLen];
		} else {
			log.warn("makeNodePacket: The length must be at least {} bytes: {}, {}", 6, this.nodeId, length);
		}
	}

	/**
	 * Gets the node id.
	 *
	 * @return the node id
	 */
	public long getNodeId() {
		return nodeId;
	}

	/**
	 * Checks if is send test.
	 *
	 * @return true, if is send test
	 */
	public boolean isSendTest() {
		return sendTest;
	}

	/**
	 * Checks if is send node.
	 *
	 * @return true, if is send node
	 */
	public boolean isSendNode() {
		return sendNode;
	}

	/**
	 * Checks if is send cvim.
	 *
	 * @return true, if is send cvim
	 */
	public boolean isSendCvim() {
		return sendCvim;
	}

	/**
	 * Checks if is adds the node enabled.
	 *
	 * @return true, if is adds the node enabled
	 */
	public boolean isAddNodeEnabled() {
		return addNodeEnabled;
	}

	/**
	 * Gets the channel.
	 *
	 * @return the channel
	 */
	public Channel getChannel() {
		return channel;
	}

	/**
	 * Checks if is registered.
	 *
	 * @return true, if is registered
	 */
	public boolean isRegistered() {
		return registered;
	}

	/**
	 * Checks if is installed.
	 *
	 * @return true, if is installed
	 */
	public boolean isInstalled() {
		return installed;
	}

	/**
	 * Checks if is check installed.
	 *
	 * @return true, if is check installed
	 */
	public boolean isCheckInstalled() {
		return checkInstalled;
	}

	/**
	 * Gets the connect count.
	 *
	 * @return the connect count
	 */
	public Counter getConnectCount() {
		return connectCount;
	}

	/**
	 * Gets the disconnect count.
	 *
	 * @return the disconnect count
	 */
	public Counter getDisconnectCount() {
		return disconnectCount;
	}

	/**
	 * Gets the recv packets.
	 *
	 * @return the recv packets
	 */
	public Counter getRecvPackets() {
		return recvPackets;
	}

	/**
	 * Gets the send packets.
	 *
	 * @return the send packets
	 */
	public Counter getSendPackets() {
		return sendPackets;
	}

	/**
	 * Gets the tsi cvim dto.
	 *
	 * @return the tsi cvim dto
	 */
	public TsiCvimDto getTsiCvimDto() {
		return tsiCvimDto;
	}

	/**
	 * Gets the tsi node add vo.
	 *
	 * @return the tsi node add vo
	 */
	public TsiNodeAddVo getTsiNodeAddVo() {
		return tsiNodeAddVo;
	}

	/**
	 * Gets the connect tm.
	 *
	 * @return the connect tm
	 */
	public long getConnectTm() {
		return connectTm;
	}

	/**
	 * Gets the disconnect tm.
	 *
	 * @return the disconnect tm
	 */
	public long getDisconnectTm() {
		return disconnectTm;
	}

	/**
	 * Gets the last comm tm.
	 *
	 * @return the last comm tm
	 */
	public long getLastCommTm() {
		return lastCommTm;
	}

	/**
	 * Gets the recv time.
	 *
	 * @return the recv time
	 */
	public long getRecvTime() {
		return recvTime;
	}

	/**
	 * Gets the handle time.
	 *
	 * @return the handle time
	 */
	public long getHandleTime() {
		return handleTime;
	}

	/**
	 * Gets the queue time.
	 *
	 * @return the queue time
	 */
	public long getQueueTime() {
		return queueTime;
	}

	/**
	 * Gets the end time.
	 *
	 * @return the end time
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * Gets the raw bytes.
	 *
	 * @return the raw bytes
	 */
	public byte[] getRawBytes() {
		return rawBytes;
	}

	/**
	 * Gets the node packet.
	 *
	 * @return the node packet
	 */
	public byte[] getNodePacket() {
		return nodePacket;
	}

	/**
	 * Sets the node id.
	 *
	 * @param nodeId the new node id
	 */
	public void setNodeId(final long nodeId) {
		// The channel, counters and DTO are left as they are; only the id and the key derived from
		// it change.
		this.nodeId = nodeId;
	}

	/**
	 * Sets the send test.
	 *
	 * @param sendTest the new send test
	 */
	public void setSendTest(final boolean sendTest) {
		this.sendTest = sendTest;
	}

	/**
	 * Sets the send node.
	 *
	 * @param sendNode the new send node
	 */
	public void setSendNode(final boolean sendNode) {
		this.sendNode = sendNode;
	}

	/**
	 * Sets the send cvim.
	 *
	 * @param sendCvim the new send cvim
	 */
	public void setSendCvim(final boolean sendCvim) {
		this.sendCvim = sendCvim;
	}

	/**
	 * Sets the add node enabled.
	 *
	 * @param addNodeEnabled the new adds the node enabled
	 */
	public void setAddNodeEnabled(final boolean addNodeEnabled) {
		this.addNodeEnabled = addNodeEnabled;
	}

	/**
	 * Sets the channel.
	 *
	 * @param channel the new channel
	 */
	public void setChannel(final Channel channel) {
		// Unlike setConnect, this swaps the channel without touching the connect or disconnect
		// counters and times.
		this.channel = channel;
	}

	/**
	 * Sets the registered.
	 *
	 * @param registered the new registered
	 */
	public void setRegistered(final boolean registered) {
		this.registered = registered;
	}

	/**
	 * Sets the installed.
	 *
	 * @param installed the new installed
	 */
	public void setInstalled(final boolean installed) {
		this.installed = installed;
	}

	/**
	 * Sets the check installed.
	 *
	 * @param checkInstalled the new check installed
	 */
	public void setCheckInstalled(final boolean checkInstalled) {
		this.checkInstalled = checkInstalled;
	}

	/**
	 * Sets the connect count.
	 *
	 * @param connectCount the new connect count
	 */
	public void setConnectCount(final Counter connectCount) {
		this.connectCount = connectCount;
	}

	/**
	 * Sets the disconnect count.
	 *
	 * @param disconnectCount the new disconnect count
	 */
	public void setDisconnectCount(final Counter disconnectCount) {
		this.disconnectCount = disconnectCount;
	}

	/**
	 * Sets the recv packets.
	 *
	 * @param recvPackets the new recv packets
	 */
	public void setRecvPackets(final Counter recvPackets) {
		this.recvPackets = recvPackets;
	}

	/**
	 * Sets the send packets.
	 *
	 * @param sendPackets the new send packets
	 */
	public void setSendPackets(final Counter sendPackets) {
		this.sendPackets = sendPackets;
	}

	/**
	 * Sets the tsi cvim dto.
	 *
	 * @param tsiCvimDto the new tsi cvim dto
	 */
	public void setTsiCvimDto(final TsiCvimDto tsiCvimDto) {
		this.tsiCvimDto = tsiCvimDto;
	}

	/**
	 * Sets the tsi node add vo.
	 *
	 * @param tsiNodeAddVo the new tsi node add vo
	 */
	public void setTsiNodeAddVo(final TsiNodeAddVo tsiNodeAddVo) {
		this.tsiNodeAddVo = tsiNodeAddVo;
	}

	/**
	 * Sets the connect tm.
	 *
	 * @param connectTm the new connect tm
	 */
	public void setConnectTm(final long connectTm) {
		this.connectTm = connectTm;
	}

	/**
	 * Sets the disconnect tm.
	 *
	 * @param disconnectTm the new disconnect tm
	 */
	public void setDisconnectTm(final long disconnectTm) {
		this.disconnectTm = disconnectTm;
	}

	/**
	 * Sets the last comm tm.
	 *
	 * @param lastCommTm the new last comm tm
	 */
	public void setLastCommTm(final long lastCommTm) {
		this.lastCommTm = lastCommTm;
	}

	/**
	 * Sets the recv time.
	 *
	 * @param recvTime the new recv time
	 */
	public void setRecvTime(final long recvTime) {
		this.recvTime = recvTime;
	}

	/**
	 * Sets the handle time.
	 *
	 * @param handleTime the new handle time
	 */
	public void setHandleTime(final long handleTime) {
		this.handleTime = handleTime;
	}

	/**
	 * Sets the queue time.
	 *
	 * @param queueTime the new queue time
	 */
	public void setQueueTime(final long queueTime) {
		this.queueTime = queueTime;
	}

	/**
	 * Sets the end time.
	 *
	 * @param endTime the new end time
	 */
	public void setEndTime(final long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Sets the raw bytes.
	 *
	 * @param rawBytes the new raw bytes
	 */
	public void setRawBytes(final byte[] rawBytes) {
		this.rawBytes = rawBytes;
	}

	/**
	 * Sets the node packet.
	 *
	 * @param nodePacket the new node packet
	 */
	public void setNodePacket(final byte[] nodePacket) {
		this.nodePacket = nodePacket;
	}

}
