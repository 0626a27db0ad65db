/*
 * Runs DataSyncCenter end to end against the broker of LocalKafka: each test builds a center,
 * sends JSON messages through the shared producer, and reads the callbacks back through one
 * consumer. RecordingDeal puts each handler call into the static CALLS queue, so a test can check
 * which method ran and with which id. CALLBACKS keeps every callback read so far, so await can
 * find one that came in while another was awaited. The static state is shared by all tests, and
 * the tests clear CALLS before they rely on it.
 */
package com.mirono.datasync.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs DataSyncCenter against the real ZooKeeper and Kafka of LocalKafka: messages go in with a
 * KafkaProducer, and the callbacks are read back from the callback topics (all named *_cb).
 */
public class DataSyncCenterTest
{
	/**
	 * Static because the tests register RecordingDeal by class or class name, never by instance,
	 * so a call can only reach the test through shared state.
	 */
	private static final BlockingQueue<String> CALLS = new LinkedBlockingQueue<String>();
	/**
	 * Keyed "cbtopic sync_msg" and never emptied, so a later await for a key already seen returns
	 * at once; a repeated key keeps only the newest callback.
	 */
	private static final Map<String, JSONObject> CALLBACKS = new HashMap<String, JSONObject>();
	private static LocalKafka kafka;
	private static KafkaProducer<String, String> producer;
	/**
	 * One consumer subscribed by pattern serves the callback topics of all the tests.
	 */
	private static KafkaConsumer<String, String> callbackReader;

	/**
	 * Records each call as "method id", throws an Exception for data holding "fail" and an Error for
	 * data holding "error".
	 */
	public static class RecordingDeal implements IDataDeal
	{
		public void insert( Map<String, Object> data ) throws Exception
		{
			record( "insert", data );
		}

		public void delete( Map<String, Object> data ) throws Exception
		{
			record( "delete", data );
		}

		public void update( Map<String, Object> data ) throws Exception
		{
			record( "update", data );
		}

		/**
		 * "fail" is checked before "error", and neither case records a call, so a failing record
		 * leaves CALLS unchanged.
		 */
		private static void record( String method, Map<String, Object> data ) throws Exception
		{
			if ( data.containsKey( "fail" ) )
			{
				throw new Exception( "handler failed" );
			}
			if ( data.containsKey( "error" ) )
			{
				throw new Error( "handler error" );
			}
			// For example, update with {"id":7} adds "update 7".
			CALLS.add( method + " " + data.get( "id" ) );
		}
	}

	@BeforeClass
	public static void startKafka() throws Exception
	{
		kafka = new LocalKafka().start();
		Properties props = new Properties();
		props.put( "bootstrap.servers", "127.0.0.1:9092" );
		producer = new KafkaProducer<String, String>( props, new StringSerializer(), new StringSerializer() );
		// Added only after the producer is built, so the producer never receives the consumer
		// settings.
		props.put( "group.id", "test" );
		props.put( "auto.offset.reset", "earliest" );
		// Topic metadata is refreshed every half second, so callback topics that first appear
		// after the subscription soon match the pattern.
		props.put( "metadata.max.age.ms", "500" );
		callbackReader = new KafkaConsumer<String, String>( props, new StringDeserializer(), new StringDeserializer() );
		callbackReader.subscribe( Pattern.compile( ".*_cb" ) );
	}

	@AfterClass
	public static void stopKafka()
	{
		producer.close();
		callbackReader.close();
		kafka.stop();
	}

	/**
	 * The center's sys_code is name and its callbacks go to name_cb, on the addresses LocalKafka
	 * listens on.
	 */
	private static DataSyncCenter codeCenter( String name )
	{
		DataSyncCenter center = new DataSyncCenter();
		center.setZoo_adress( "127.0.0.1:2181" );
		center.setKafka_adress( "127.0.0.1:9092" );
		center.setSys_code( name );
		center.setCbtopic( name + "_cb" );
		return center;
	}

	/**
	 * Data is pasted in raw, so it must already be JSON; message("p1", "INSERT", "{\"id\":1}")
	 * gives {"sync_code":"p1","action":"INSERT","data":{"id":1}}, the text a callback's sync_msg
	 * is compared to.
	 */
	private static String message( String sync_code, String action, String data )
	{
		return "{\"sync_code\":\"" + sync_code + "\",\"action\":\"" + action + "\",\"data\":" + data + "}";
	}

	/**
	 * The callback on cbtopic whose sync_msg is the given one, or null if none came in time.
	 */
	private static JSONObject await( String cbtopic, String sync_msg, long millis )
	{
		String key = cbtopic + " " + sync_msg;
		long end = System.currentTimeMillis() + millis;
		// With millis 0 the loop never runs and only the cache is read.
		while ( !CALLBACKS.containsKey( key ) && System.currentTimeMillis() < end )
		{
			for ( ConsumerRecord<String, String> record : callbackReader.poll( 100 ) )
			{
				JSONObject callback = JSON.parseObject( record.value() );
				// A callback without sync_msg is stored under "topic null", which is how the
				// failure test finds the callback of an unparsable record.
				CALLBACKS.put( record.topic() + " " + callback.getString( "sync_msg" ), callback );
			}
		}
		return CALLBACKS.get( key );
	}

	private static JSONObject sync( String topic, String cbtopic, String message )
	{
		producer.send( new ProducerRecord<String, String>( topic, message ) );
		JSONObject callback = await( cbtopic, message, 15000 );
		assertNotNull( "no callback for " + message, callback );
		return callback;
	}

	/**
	 * The SDK consumes from the newest offset: sends a probe, an action that is none of the three,
	 * until its callback shows that the topic's stream is placed.
	 */
	private static JSONObject place( String topic, String cbtopic )
	{
		String probe = message( topic, "PROBE", "{\"id\":0}" );
		JSONObject callback = null;
		// Up to 60 rounds of one second; every copy of the probe is the same text, so a callback
		// for any copy ends the loop.
		for ( int i = 0; i < 60 && callback == null; i++ )
		{
			producer.send( new ProducerRecord<String, String>( topic, probe ) );
			callback = await( cbtopic, probe, 1000 );
		}
		assertNotNull( "topic " + topic + " was never consumed", callback );
		return callback;
	}

	@Test
	public void initReadsThePropertiesFile()
	{
		DataSyncCenter center = new DataSyncCenter();
		// No setters are called, so init reads data_sync_sdk.properties, which is expected to name
		// topic sync_demo and p_key demo.
		center.init();
		try
		{
			place( "sync_demo", "sync_demo_cb" );
			JSONObject callback = sync( "sync_demo", "sync_demo_cb", message( "p1", "INSERT", "{\"id\":1}" ) );
			assertEquals( "demo", callback.getString( "p_key" ) );
			assertEquals( 1, callback.getIntValue( "a_event_count" ) );
			assertEquals( 0, callback.getIntValue( "sync_status" ) );
		}
		finally
		{
			center.close();
		}
	}

	@Test
	public void eachActionReachesItsMethodAndIsReported() throws Exception
	{
		DataSyncCenter center = codeCenter( "code" );
		center.configConnection( "127.0.0.1", 2181 );
		// Three ways to register, one per topic: a map, a class name, a class; regist returns the
		// center, so the calls chain.
		center.setRegists( new HashMap<String, String>( Collections.singletonMap( "code_c", RecordingDeal.class.getName() ) ) );
		center.regist( "code_b", RecordingDeal.class.getName() ).regist( "code_a", RecordingDeal.class );
		center.init();
		try
		{
			// Each row gives the topic, the action, and the counter that is expected to be 1 in
			// its callback.
			String[][] cases = { { "code_a", "INSERT", "a_event_count" }, { "code_b", "UPDATE", "u_event_count" }, { "code_c", "DELETE", "d_event_count" } };
			for ( String[] c : cases )
			{
				place( c[0], "code_cb" );
			}
			// Drops calls left by earlier tests; probes reach no handler method.
			CALLS.clear();
			for ( String[] c : cases )
			{
				JSONObject callback = sync( c[0], "code_cb", message( c[0], c[1], "{\"id\":7}" ) );
				// poll rather than take: sync returns only after the callback, by which time the
				// handler call is expected to be queued.
				assertEquals( c[1].toLowerCase() + " 7", CALLS.poll() );
				assertEquals( c[0], callback.getString( "sync_code" ) );
				assertEquals( c[0], callback.getString( "sink_topic" ) );
				assertEquals( c[1], callback.getString( "action" ) );
				assertEquals( "code", callback.getString( "p_key" ) );
				assertEquals( 1, callback.getIntValue( c[2] ) );
				assertEquals( 1, callback.getIntValue( "sync_event_count" ) );
				assertEquals( 0, callback.getIntValue( "sync_status" ) );
				// sync_time has whole seconds, so the parsed time is never after now; a
				// non-lenient parse rejects fields out of range.
				SimpleDateFormat format = new SimpleDateFormat( "yyyyMMddHHmmss" );
				format.setLenient( false );
				long age = System.currentTimeMillis() - format.parse( callback.getString( "sync_time" ) ).getTime();
				assertTrue( "sync_time " + callback.getString( "sync_time" ), age >= 0 && age < 60000 );
			}
		}
		finally
		{
			center.close();
		}
	}

	@Test
	public void failuresAndUnknownActionsAreReported()
	{
		CALLS.clear();
		DataSyncCenter center = codeCenter( "rules" ).regist( "rules", RecordingDeal.class );
		center.init();
		try
		{
			JSONObject probe = place( "rules", "rules_cb" );
			assertTrue( CALLS.isEmpty() );
			assertEquals( 0, probe.getIntValue( "sync_event_count" ) );
			assertEquals( 0, probe.getIntValue( "sync_status" ) );
			// The counter rises even though the handler threw, and sync_status marks the failure
			// with 1.
			JSONObject failed = sync( "rules", "rules_cb", message( "f", "DELETE", "{\"fail\":1}" ) );
			assertEquals( 1, failed.getIntValue( "d_event_count" ) );
			assertEquals( 1, failed.getIntValue( "sync_status" ) );
			// Sent before "n" on the same topic, so their callbacks are expected to be cached by
			// the time n's arrives, which lets the next check wait zero milliseconds.
			producer.send( new ProducerRecord<String, String>( "rules", "" ) );
			producer.send( new ProducerRecord<String, String>( "rules", "not json" ) );
			assertEquals( 0, sync( "rules", "rules_cb", message( "n", "INSERT", "{\"id\":8}" ) ).getIntValue( "sync_status" ) );
			assertEquals( 1, await( "rules_cb", null, 0 ).getIntValue( "sync_status" ) );
			// An Error ends the consumer thread; the thread watch starts a new one within a minute.
			CALLS.clear();
			producer.send( new ProducerRecord<String, String>( "rules", message( "e", "INSERT", "{\"error\":1}" ) ) );
			String after = message( "after", "INSERT", "{\"id\":10}" );
			producer.send( new ProducerRecord<String, String>( "rules", after ) );
			// 75 seconds covers the one-minute restart and the delivery.
			assertNotNull( "the consumer thread was not restarted", await( "rules_cb", after, 75000 ) );
			// The "e" record throws before it records anything, so the first queued call is the
			// later record's.
			assertEquals( "insert 10", CALLS.poll() );
		}
		finally
		{
			center.close();
		}
	}

	@Test
	public void withoutACallbackTopicMessagesAreStillHandled() throws Exception
	{
		DataSyncCenter center = codeCenter( "nocb" ).regist( "nocb", RecordingDeal.class );
		// Overrides the "nocb_cb" set by codeCenter.
		center.setCbtopic( null );
		center.init();
		try
		{
			CALLS.clear();
			String call = null;
			// With no callback to wait for, placing is checked through CALLS instead, for up to 60
			// seconds.
			for ( int i = 0; i < 60 && call == null; i++ )
			{
				producer.send( new ProducerRecord<String, String>( "nocb", message( "p", "INSERT", "{\"id\":0}" ) ) );
				call = CALLS.poll( 1, TimeUnit.SECONDS );
			}
			assertEquals( "insert 0", call );
			producer.send( new ProducerRecord<String, String>( "nocb", message( "n", "INSERT", "{\"id\":13}" ) ) );
			// Further "insert 0" calls from extra probe copies are skipped; a 15-second poll that
			// gets nothing ends the loop with null and fails the assert.
			while ( "insert 0".equals( call ) )
			{
				call = CALLS.poll( 15, TimeUnit.SECONDS );
			}
			assertEquals( "insert 13", call );
		}
		finally
		{
			center.close();
		}
	}

	@Test
	public void onlyDealClassesConsumeAndCloseStops() throws Exception
	{
		// The send is awaited so that stop_plain already exists before the center starts.
		producer.send( new ProducerRecord<String, String>( "stop_plain", "" ) ).get();
		// String does not implement IDataDeal; the test expects no consumer for its topic.
		DataSyncCenter center = codeCenter( "stop" ).regist( "stop_plain", String.class.getName() ).regist( "stop", RecordingDeal.class );
		center.init();
		place( "stop", "stop_cb" );
		String plain = message( "plain", "INSERT", "{\"id\":9}" );
		producer.send( new ProducerRecord<String, String>( "stop_plain", plain ) );
		assertNull( await( "stop_cb", plain, 5000 ) );
		// After close, a record on a topic that was being consumed gets no callback.
		center.close();
		String late = message( "late", "INSERT", "{\"id\":9}" );
		producer.send( new ProducerRecord<String, String>( "stop", late ) );
		assertNull( await( "stop_cb", late, 5000 ) );
	}
}
