/*
 * Per-topic handler: a fresh instance per message, one call chosen by action; an exception reports
 * status 1.
 */
package com.mirono.datasync.sdk;

import java.util.Map;

public interface IDataDeal
{
	void insert( Map<String, Object> data ) throws Exception;

	void delete( Map<String, Object> data ) throws Exception;

	void update( Map<String, Object> data ) throws Exception;
}
