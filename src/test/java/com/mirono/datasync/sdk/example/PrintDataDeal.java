package com.mirono.datasync.sdk.example;

import com.mirono.datasync.sdk.DataSyncCenter;
import com.mirono.datasync.sdk.IDataDeal;

import java.util.Map;

/**
 * The example: a caller's handler that prints each record it is given. Its main starts the SDK
 * from the caller's data_sync_sdk.properties and consumes until the process is stopped.
 */
public class PrintDataDeal implements IDataDeal
{
	public void insert( Map<String, Object> data )
	{
		System.out.println( "insert " + data );
	}

	public void delete( Map<String, Object> data )
	{
		System.out.println( "delete " + data );
	}

	public void update( Map<String, Object> data )
	{
		System.out.println( "update " + data );
	}

	public static void main( String[] args )
	{
		// Registers nothing in code, so data_sync_sdk.properties must map a topic to this class
		// for records to reach these methods.
		new DataSyncCenter().init();
	}
}
