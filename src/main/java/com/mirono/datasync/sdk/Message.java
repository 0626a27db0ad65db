package com.mirono.datasync.sdk;

import java.io.Serializable;
import java.util.Map;

/**
 * Inbound record parsed with fastjson from each consumed message. Its data is handed to the
 * IDataDeal method chosen by action (INSERT, UPDATE or DELETE).
 */
public class Message implements Serializable
{
	/**
	 * The field and accessor names match the JSON keys sync_code, action and data that each
	 * message carries. Renaming them changes which keys are read.
	 */
	private static final long serialVersionUID = -3514587251360419634L;
	protected String sync_code;
	protected String action;
	protected Map<String, Object> data;

	public String getSync_code()
	{
		return this.sync_code;
	}

	public void setSync_code( String sync_code )
	{
		this.sync_code = sync_code;
	}

	public String getAction()
	{
		return this.action;
	}

	public void setAction( String action )
	{
		this.action = action;
	}

	public Map<String, Object> getData()
	{
		return this.data;
	}

	public void setData( Map<String, Object> data )
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append( "Message [sync_code=" ).append( this.sync_code ).append( ", action=" ).append( this.action ).append( ", data=" ).append( this.data ).append( "]" );
		return builder.toString();
	}

}
