/*
 * Common fields of a server response: counts, status values, a maintenance notice and a lifetime
 * used for caching. Plain getters and setters carry the values, getLifeLimitInLong turns the
 * lifetime into an absolute expiry time, and isSuccess judges the status code.
 */
package com.quanovo.libv2.model;

import com.quanovo.libv2.util.Log;

public class BaseCacheModel {

	private static final String TAG = "BaseCacheModel";

	/**
	 * Lifetime in seconds, kept as text; getLifeLimitInLong converts it to milliseconds.
	 */
	protected String lifelimit;
	protected int size;
	protected int offset;
	protected int total;
	protected String status;
	protected int statuscode;
	protected String system_status;
	protected String cause;
	/**
	 * The maintenance fields are only stored, returned and printed here; nothing in this class
	 * acts on them.
	 */
	protected boolean maintenance_undergoing;
	protected String maintenance_undergoing_type;
	protected String maintenance_message;
	protected String maintenance_start;
	protected String maintenance_end;

	/**
	 * Returns the expiry as epoch milliseconds, lifelimit seconds times 1000 plus now: for "60"
	 * and now 1,000,000 the result is 1,060,000. A null lifelimit is logged and overwritten with
	 * "0", so the getter returns "0" afterwards and the expiry is simply now; a non-numeric string
	 * makes Long.valueOf throw NumberFormatException.
	 */
	public long getLifeLimitInLong(){
		if(this.lifelimit == null) {
			Log.w(TAG, "WARNING! WARNING! WARNING!  lifelimit is null or empty.  WARNING! WARNING! WARNING!");
			this.lifelimit = "0";
		}
		return Long.valueOf(this.lifelimit) * 1000L + System.currentTimeMillis();
	}

	/**
	 * Only 200 and 201 count as success; any other value, including the default 0 of a statuscode
	 * never set, is failure.
	 */
	public boolean isSuccess() {
		return this.statuscode == 200 || this.statuscode == 201;
	}

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public int getStatuscode() {
		return statuscode;
	}
	public void setStatuscode(int statuscode) {
		this.statuscode = statuscode;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getOffset() {
		return offset;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public String getLifelimit() {
		return lifelimit;
	}
	public void setLifelimit(String lifelimit) {
		this.lifelimit = lifelimit;
	}

	public String getSystem_status() {
		return system_status;
	}

	public void setSystem_status(String system_status) {
		this.system_status = system_status;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public boolean isMaintenance_undergoing() {
		return maintenance_undergoing;
	}

	public void setMaintenance_undergoing(boolean maintenance_undergoing) {
		this.maintenance_undergoing = maintenance_undergoing;
	}

	public String getMaintenance_undergoing_type() {
		return maintenance_undergoing_type;
	}

	public void setMaintenance_undergoing_type(String maintenance_undergoing_type) {
		this.maintenance_undergoing_type = maintenance_undergoing_type;
	}

	public String getMaintenance_message() {
		return maintenance_message;
	}

	public void setMaintenance_message(String maintenance_message) {
		this.maintenance_message = maintenance_message;
	}

	public String getMaintenance_start() {
		return maintenance_start;
	}

	public void setMaintenance_start(String maintenance_start) {
		this.maintenance_start = maintenance_start;
	}

	public String getMaintenance_end() {
		return maintenance_end;
	}

	public void setMaintenance_end(String maintenance_end) {
		this.maintenance_end = maintenance_end;
	}

	/**
	 * Lists every field for logging.
	 */
	@Override
	public String toString() {
		return "BaseCacheModel [lifelimit=" + lifelimit + ", size=" + size + ", offset=" + offset + ", total=" + total + ", status=" + status + ", statuscode=" + statuscode + ", system_status=" + system_status + ", cause=" + cause
				+ ", maintenance_undergoing=" + maintenance_undergoing + ", maintenance_undergoing_type=" + maintenance_undergoing_type + ", maintenance_message=" + maintenance_message + ", maintenance_start=" + maintenance_start
				+ "maintenance_end="+ maintenance_end + "]";
	}
	
	
}
