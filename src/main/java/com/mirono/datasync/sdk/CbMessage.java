/*
 * Serializable carrier of one processing outcome: DataSyncCenter fills one for each consumed
 * message, serializes it with fastjson and publishes it to the callback topic. It holds plain
 * getters and setters and does no validation.
 */
package com.mirono.datasync.sdk;

import java.io.Serializable;

public class CbMessage implements Serializable
{
	private static final long serialVersionUID = 4894709914487098620L;
	/**
	 * Copied from the incoming message's sync_code; it stays null when the message could not be
	 * parsed.
	 */
	protected String sync_code;
	/**
	 * Set to DataSyncCenter's sys_code, not to a key taken from the message.
	 */
	protected String p_key;
	/**
	 * The topic the message was consumed from.
	 */
	protected String sink_topic;
	protected String action;
	/**
	 * The raw message text exactly as received, so the callback carries the whole payload.
	 */
	protected String sync_msg;
	/**
	 * Counters start at 0 rather than null, so DataSyncCenter can sum them safely.
	 * At most one of u/a/d is set to 1 per message.
	 */
	protected Integer sync_event_count = 0;
	protected Integer u_event_count = 0;
	protected Integer a_event_count = 0;
	protected Integer d_event_count = 0;
	/**
	 * 0 when the handler returned normally or the action matched no case, 1 when any exception was
	 * caught, parse failures included.
	 */
	protected Integer sync_status;
	/**
	 * Local time as a 14-digit number in yyyyMMddHHmmss order, which fits in a Long.
	 */
	protected Long sync_time;

	public String getSync_code()
	{
		return this.sync_code;
	}

	public void setSync_code( String sync_code )
	{
		this.sync_code = sync_code;
	}

	public String getP_key()
	{
		return this.p_key;
	}

	public void setP_key( String p_key )
	{
		this.p_key = p_key;
	}

	public String getSink_topic()
	{
		return this.sink_topic;
	}

	public void setSink_topic( String sink_topic )
	{
		this.sink_topic = sink_topic;
	}

	public String getAction()
	{
		return this.action;
	}

	public void setAction( String action )
	{
		this.action = action;
	}

	public String getSync_msg()
	{
		return this.sync_msg;
	}

	public void setSync_msg( String sync_msg )
	{
		this.sync_msg = sync_msg;
	}

	public Integer getSync_event_count()
	{
		return this.sync_event_count;
	}

	public void setSync_event_count( Integer sync_event_count )
	{
		this.sync_event_count = sync_event_count;
	}

	public Integer getU_event_count()
	{
		return this.u_event_count;
	}

	public void setU_event_count( Integer u_event_count )
	{
		this.u_event_count = u_event_count;
	}

	public Integer getA_event_count()
	{
		return this.a_event_count;
	}

	public void setA_event_count( Integer a_event_count )
	{
		this.a_event_count = a_event_count;
	}

	public Integer getD_event_count()
	{
		return this.d_event_count;
	}

	public void setD_event_count( Integer d_event_count )
	{
		this.d_event_count = d_event_count;
	}

	public Integer getSync_status()
	{
		return this.sync_status;
	}

	public void setSync_status( Integer sync_status )
	{
		this.sync_status = sync_status;
	}

	public Long getSync_time()
	{
		return this.sync_time;
	}

	public void setSync_time( Long sync_time )
	{
		this.sync_time = sync_time;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// Every field is printed, sync_msg included, so the output holds the full raw payload.
		builder.append( "CbMessage [sync_code=" ).append( this.sync_code ).append( ", p_key=" ).append( this.p_key ).append( ", sink_topic=" ).append( this.sink_topic ).append( ", action=" ).append( this.action ).append( ", sync_msg=" ).append( this.sync_msg ).append( ", sync_event_count=" ).append( this.sync_event_count ).append( ", u_event_count=" ).append( this.u_event_count ).append( ", a_event_count=" ).append( this.a_event_count ).append( ", d_event_count=" ).append( this.d_event_count ).append( ", sync_status=" ).append( this.sync_status ).append( ", sync_time=" ).append( this.sync_time ).append( "]" );
		return builder.toString();
	}

}
