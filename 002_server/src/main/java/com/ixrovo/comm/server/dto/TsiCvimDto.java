/*
 * Carries one snapshot of a signal controller node: identity, connection state, times, control and
 * abnormal flags, and a list of per-signal status entries. The control and abnormal holders and
 * the list start as empty objects, so a fresh instance never returns null from their getters
 * unless a setter replaces them with null.
 */
package com.ixrovo.comm.server.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@ToString
public class TsiCvimDto {
	
	/**
	 * Row id for the stored record, separate from nodeId.
	 */
	protected long _id; // row id
	
	protected long nodeId;
	
	protected boolean isConnect;
	
	protected String collectTime;
	
	protected String tscDateTime;

	protected int cycleElapsedTime;
	
	protected TsiCvimControl tscControlInfo = new TsiCvimControl();
	
	protected TsiCvimAbnormal tscAbnormalInfo = new TsiCvimAbnormal();
	
	/**
	 * Set on its own through its setter; nothing in this class keeps it equal to the size of
	 * signalStatusInfos.
	 */
	protected int signalStatusInfoCount;
	
	protected List<TsiCvimStatus> signalStatusInfos = new ArrayList<TsiCvimStatus>();

	public long get_id() {
		return _id;
	}

	public long getNodeId() {
		return nodeId;
	}

	public boolean isConnect() {
		return isConnect;
	}

	public String getCollectTime() {
		return collectTime;
	}

	public String getTscDateTime() {
		return tscDateTime;
	}

	public int getCycleElapsedTime() {
		return cycleElapsedTime;
	}

	public TsiCvimControl getTscControlInfo() {
		return tscControlInfo;
	}

	public TsiCvimAbnormal getTscAbnormalInfo() {
		return tscAbnormalInfo;
	}

	public int getSignalStatusInfoCount() {
		return signalStatusInfoCount;
	}

	/**
	 * Returns the held list itself, so changes made by the caller show up in this object.
	 */
	public List<TsiCvimStatus> getSignalStatusInfos() {
		return signalStatusInfos;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public void setConnect(boolean isConnect) {
		this.isConnect = isConnect;
	}

	public void setCollectTime(String collectTime) {
		this.collectTime = collectTime;
	}

	public void setTscDateTime(String tscDateTime) {
		this.tscDateTime = tscDateTime;
	}

	public void setCycleElapsedTime(int cycleElapsedTime) {
		this.cycleElapsedTime = cycleElapsedTime;
	}

	/**
	 * Replaces the holder created at construction; passing null makes later getter calls return
	 * null.
	 */
	public void setTscControlInfo(TsiCvimControl tscControlInfo) {
		this.tscControlInfo = tscControlInfo;
	}

	public void setTscAbnormalInfo(TsiCvimAbnormal tscAbnormalInfo) {
		this.tscAbnormalInfo = tscAbnormalInfo;
	}

	public void setSignalStatusInfoCount(int signalStatusInfoCount) {
		this.signalStatusInfoCount = signalStatusInfoCount;
	}

	public void setSignalStatusInfos(List<TsiCvimStatus> signalStatusInfos) {
		this.signalStatusInfos = signalStatusInfos;
	}
}
