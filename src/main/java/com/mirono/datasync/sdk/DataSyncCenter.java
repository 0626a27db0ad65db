/*
 * Runs handlers for Kafka topics: each registered topic gets one consumer thread that parses every
 * message as JSON into a Message, calls the topic's IDataDeal handler by action, and reports the
 * outcome as a CbMessage on a callback topic. Setters and regist calls must come before init. init
 * then fills blank values from a classpath properties file, subscribes, resolves handler classes,
 * builds threads in runThreads, creates the producer and starts the threads. A watchdog task
 * shares runThreads and replaces any thread that has died. close stops the watchdog, the consumer,
 * the threads and the producer, in that order.
 */
package com.mirono.datasync.sdk;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSyncCenter
{
	private final static Logger LOGGER = LoggerFactory.getLogger( DataSyncCenter.class );
	/**
	 * Filled once in init; doregist fails for a topic absent here, so topics registered after init
	 * are never consumed.
	 */
	private Map<String, List<KafkaStream<byte[], byte[]>>> consumerMap = null;
	private ConsumerConnector consumerConnector;
	/**
	 * Topic to class-name pairs; init converts them to Class objects and adds them to regists_cla.
	 */
	private Map<String, String> regists = new HashMap<String, String>();
	private Map<String, Class<?>> regists_cla = new HashMap<String, Class<?>>();
	private String regists_str;
	private String zoo_adress;
	private String kafka_adress;
	private String cbtopic;
	private String sys_code;
	/**
	 * One thread per topic; doregist replaces an entry and the watchdog reads it.
	 */
	private Map<String, Thread> runThreads = new HashMap<String, Thread>();
	/**
	 * Null when either the Kafka address or the callback topic is blank; consumer threads then
	 * skip callbacks.
	 */
	private KafkaProducer<byte[], byte[]> kafkaProducer;
	private ScheduledExecutorService threadWatch;

	public void init()
	{
		LOGGER.info( "=================data sync sdk init start=================" );
		Properties properties = new Properties();
		try
		{
			LOGGER.info( "zoo_adress={},regists={}", zoo_adress, regists_str );
			// =====================初始化配置======================
			if ( StringUtils.isBlank( this.zoo_adress ) || StringUtils.isBlank( this.kafka_adress ) )
			{
				// The file is read only when either address is blank. If both addresses were set
				// beforehand, a blank sys_code, regists_str or cbtopic is not filled from it.
				LOGGER.info( "load properties from classpath:data_sync_sdk.properties" );
				// 从配置文件中获取配置信息
				try ( InputStream in = DataSyncCenter.class.getClassLoader().getResourceAsStream( "data_sync_sdk.properties" ) )
				{
					// If the resource is missing, the stream is null and load throws
					// NullPointerException, which the catch at the end of init does not wrap.
					properties.load( in );
				}
				LOGGER.info( "properties={}", properties );

				// Only blank fields take file values, so values from setters win.
				if ( StringUtils.isBlank( this.zoo_adress ) )
				{
					this.zoo_adress = (String) properties.get( "sdk.zoo.address" );
					LOGGER.info( "load properties {} value={}", "zoo_adress", this.zoo_adress );
				}
				if ( StringUtils.isBlank( this.regists_str ) )
				{
					this.regists_str = (String) properties.get( "sdk.regists" );
					LOGGER.info( "load properties {} value={}", "regists_str", this.regists_str );
				}
				if ( StringUtils.isBlank( this.sys_code ) )
				{
					this.sys_code = (String) properties.get( "sdk.sys_code" );
					LOGGER.info( "load properties {} value={}", "sys_code", this.sys_code );
				}
				// Parsed items are added to regists without clearing it, so a file entry replaces
				// an earlier regist call for the same topic.
				if ( StringUtils.isNotBlank( this.regists_str ) )
				{
					for ( String regist_item : this.regists_str.split( "," ) )
					{
						// Each item must be "topic:class". An item without ':' throws
						// ArrayIndexOutOfBoundsException; spaces around either part are trimmed.
						this.regists.put( regist_item.split( ":" )[0].trim(), regist_item.split( ":" )[1].trim() );
					}
				}
				if ( StringUtils.isBlank( this.kafka_adress ) )
				{
					this.kafka_adress = (String) properties.get( "sdk.kafka.address" );
					LOGGER.info( "load properties {} value={}", "kafka_adress", this.kafka_adress );
				}
				if ( StringUtils.isBlank( this.cbtopic ) )
				{
					this.cbtopic = (String) properties.get( "sdk.kafka.topic" );
					LOGGER.info( "load properties {} value={}", "cbtopic", this.cbtopic );
				}
			}
			// Throws IllegalArgumentException, which the catch below does not wrap, when neither
			// source supplied a ZooKeeper address.
			Preconditions.checkArgument( StringUtils.isNotBlank( this.zoo_adress ), "zoo_adress is empty" );
			// ======================初始化kafka=======================

			LOGGER.info( "create kafka properties" );
			Properties kafkaprops = new Properties();
			kafkaprops.put( "zookeeper.connect", this.zoo_adress );
			// Consumers that share a group.id split a topic's partitions, so instances with the
			// same sys_code divide the messages between them.
			kafkaprops.put( "group.id", StringUtils.isBlank( this.sys_code ) ? "data_sync_sdk" : this.sys_code );
			kafkaprops.put( "zookeeper.session.timeout.ms", "40000" );
			kafkaprops.put( "zookeeper.sync.time.ms", "200" );
			// Offsets are auto-committed on this one-second timer, not after a handler finishes.
			kafkaprops.put( "auto.commit.interval.ms", "1000" );
			LOGGER.info( "kafka properties={}", kafkaprops );
			ConsumerConfig config = new ConsumerConfig( kafkaprops );// 根据配置获得连接信息
			LOGGER.info( "init consumerConnector" );
			this.consumerConnector = Consumer.createJavaConsumerConnector( config );
			LOGGER.info( "init topicMap" );
			Map<String, Integer> topicMap = new HashMap<String, Integer>();
			// Both registration maps are subscribed here, before any class name is checked; the
			// count 1 asks for one stream per topic.
			for ( String t : this.regists.keySet() )
			{
				topicMap.put( t, 1 );
			}
			for ( String t : this.regists_cla.keySet() )
			{
				topicMap.put( t, 1 );
			}
			LOGGER.info( "topicMap={}", topicMap );
			LOGGER.info( "init consumerMap" );
			this.consumerMap = this.consumerConnector.createMessageStreams( topicMap );
			LOGGER.info( "consumerMap={}", consumerMap );

			/**
			 * regists="topic1:class1,topic2:class2,topic3:class3..."
			 * 
			 * eg:test21:com.dp.test.TestImpl1,test22:
			 * com.dp.test.TestImpl2,test23: com.dp.test.TestImpl3
			 */
			// 初始化注册列表
			LOGGER.info( "init regists:{}" + this.regists );
			// 转化成类
			LOGGER.info( "conver regists_str={} to regists_cla", this.regists );
			// Subscription already happened above. A class that is not an IDataDeal is only warned
			// about, while a ClassNotFoundException skips the rest of init, including the
			// producer, and init throws IllegalStateException.
			for ( Entry<String, String> rs : this.regists.entrySet() )
			{
				LOGGER.info( "regist class={}", rs.getValue() );
				// Class.forName loads and initializes the class; instances are created later, one
				// per message.
				Class<?> c = Class.forName( rs.getValue() );
				if ( IDataDeal.class.isAssignableFrom( c ) )
				{
					this.regists_cla.put( rs.getKey(), c );
				}
				else
				{
					LOGGER.warn( "regist class={} is not implements interface:com.mirono.datasync.sdk.IDataDeal", rs.getValue() );
				}
			}

			// 添加注册
			LOGGER.info( "doregist,regists_cla={}", this.regists_cla );
			Preconditions.checkArgument( this.regists_cla != null, "regists_str is Null" );
			for ( Entry<String, Class<?>> ec : this.regists_cla.entrySet() )
			{
				if ( IDataDeal.class.isAssignableFrom( ec.getValue() ) )
				{
					doregist( ec.getKey(), ec.getValue() );
				}
				else
				{
					LOGGER.warn( "regist class={} is not implements interface:com.mirono.datasync.sdk.IDataDeal", ec.getValue() );
				}
			}

			// ===================初始化回调kafka================================
			LOGGER.info( "now init kafka producer,address={},topic={}", this.kafka_adress, this.cbtopic );
			// Without both values kafkaProducer stays null and no callback is sent.
			if ( StringUtils.isNotBlank( this.kafka_adress ) && StringUtils.isNotBlank( this.cbtopic ) )
			{
				// Clears the file values so they do not reach the producer configuration.
				properties.clear();
				properties.put( "bootstrap.servers", this.kafka_adress );
				/*
				 * The acks config controls the criteria under which requests
				 * are considered complete.
				 * 
				 * acks=0 If set to zero then the producer will not wait for any
				 * acknowledgment from the server at all. The record will be
				 * immediately added to the socket buffer and considered sent.
				 * 
				 * acks=1 This will mean the leader will write the record to its
				 * local log but will respond without awaiting full
				 * acknowledgement from all followers.
				 * 
				 * acks=all This means the leader will wait for the full set of
				 * in-sync replicas to acknowledge the record.
				 */
				properties.put( "acks", "all" );
				// With retries at 0, a failed send is only logged by the callback and never
				// resent.
				properties.put( "retries", 0 );
				// The producer will attempt to batch records together into fewer
				// requests whenever multiple records are being sent to the same
				// partition.
				properties.put( "batch.size", 16384 );
				// By default a buffer is available to send immediately even if
				// there is additional unused space in the buffer. However if
				// you want to reduce the number of requests you can set
				// linger.ms to something greater than 0.
				properties.put( "linger.ms", 1 );
				// 33554432 bytes is 32 × 1024 × 1024, a 32 MiB send buffer; the 16384 above is 16
				// KiB per batch.
				properties.put( "buffer.memory", 33554432 );
				properties.put( "key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer" );
				properties.put( "value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer" );
				this.kafkaProducer = new KafkaProducer<byte[], byte[]>( properties );
				LOGGER.info( "kafka producer init success" );
			}
			else
			{
				LOGGER.info( "cannot get a kafka address,finished" );
			}

			// 启动注册的线程
			LOGGER.info( "regist success!now start thread={}", this.runThreads );
			// Threads start only after kafkaProducer is assigned, so they see it from their first
			// message.
			for ( Entry<String, Thread> t : this.runThreads.entrySet() )
			{
				LOGGER.debug( "topic={},start thread!", t.getKey() );
				t.getValue().start();
			}
			LOGGER.info( "thread start sucess,now start thread watch" );
			// One scheduler thread runs the check at once and then every minute.
			this.threadWatch = Executors.newScheduledThreadPool( 1 );
			this.threadWatch.scheduleAtFixedRate( new Runnable()
			{
				@Override
				public void run()
				{
					LOGGER.debug( "---------线程重启机制开始运行---------" );
					for ( Entry<String, Thread> t : DataSyncCenter.this.runThreads.entrySet() )
					{
						LOGGER.debug( "topic={},is alive?{}", t.getKey(), t.getValue().isAlive() );
						// A finished Thread cannot be started again, so doregist builds a fresh
						// one on the same stream and replaces the map entry. Replacing an existing
						// key is not a structural change, so this loop keeps iterating.
						if ( !t.getValue().isAlive() )
						{
							LOGGER.debug( "topic={},is dead!now restart it!", t.getKey() );
							doregist( t.getKey(), DataSyncCenter.this.regists_cla.get( t.getKey() ) );
							DataSyncCenter.this.runThreads.get( t.getKey() ).start();
						}
					}
					LOGGER.debug( "---------线程重启机制运行结束---------" );
				}
			}, 0, 1, TimeUnit.MINUTES );

		}
		catch ( IOException | ClassNotFoundException e )
		{
			e.printStackTrace();
			LOGGER.error( "init failed", e );
			// Checked failures become IllegalStateException; the runtime exceptions above escape
			// unwrapped.
			throw new IllegalStateException( "init failed", e );
		}
		LOGGER.info( "=================data sync sdk init end=================" );
	}

	/**
	 * 执行注册
	 * 
	 * @param topic
	 * @param tClass
	 */
	private void doregist( String topic, Class<?> tClass )
	{
		// Builds the thread but does not start it; callers start it. With one stream per topic the
		// loop runs once, and any extra streams would overwrite the same map key.
		LOGGER.info( "regist,topic={},class={}", topic, tClass );
		List<KafkaStream<byte[], byte[]>> streams = this.consumerMap.get( topic );
		Preconditions.checkArgument( streams != null, "topic=" + topic + " Not initialized,please init first!" );
		for ( final KafkaStream<byte[], byte[]> stream : streams )
		{
			this.runThreads.put( topic, new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					// hasNext blocks until a message arrives; an exception from the iterator ends
					// run and leaves the dead thread for the watchdog.
					ConsumerIterator<byte[], byte[]> consumerIte = stream.iterator();
					while ( consumerIte.hasNext() )
					{
						LOGGER.info( "==========message start===========" );
						// Decoded with the platform default charset.
						String message_s = new String( consumerIte.next().message() );
						if ( StringUtils.isBlank( message_s ) )
						{
							LOGGER.error( "got a null message!" );
						}
						LOGGER.info( "got a message:{}", message_s );
						// Created outside the try so the catch can still report whatever fields
						// were set before the failure.
						CbMessage cbMessage = new CbMessage();
						try
						{
							// A blank message is only logged and still parsed; fastjson may return
							// null here, and a message that is not JSON throws.
							Message message = JSON.parseObject( message_s, Message.class );
							LOGGER.info( "conver str message to object:{}", message );
							cbMessage.setSync_code( message.getSync_code() );
							cbMessage.setP_key( DataSyncCenter.this.sys_code );
							cbMessage.setSink_topic( topic );
							cbMessage.setAction( message.getAction() );
							cbMessage.setSync_msg( message_s );
							// A new SimpleDateFormat for each message means threads share no
							// formatter; the result runs from year down to second in 14 digits.
							cbMessage.setSync_time( Long.valueOf( new SimpleDateFormat( "yyyyMMddHHmmss" ).format( new Date() ) ) );
							// 新建
							IDataDeal dataDeal = (IDataDeal) tClass.newInstance();
							// 执行增修删
							switch ( message.getAction() )
							{
							// A new handler for each message needs a public no-arg constructor and
							// keeps no state between messages. Action matching is exact and
							// case-sensitive, and a null action makes the switch throw
							// NullPointerException, which is reported with status 1.
							case "DELETE":
							{
								LOGGER.info( "do delete" );
								cbMessage.setD_event_count( 1 );
								dataDeal.delete( message.getData() );
								break;
							}
							case "UPDATE":
							{
								LOGGER.info( "do update" );
								cbMessage.setU_event_count( 1 );
								dataDeal.update( message.getData() );
								break;
							}
							case "INSERT":
							{
								LOGGER.info( "do insert" );
								cbMessage.setA_event_count( 1 );
								dataDeal.insert( message.getData() );
								break;
							}
							// Any other action, such as "delete" in lower case, calls no handler
							// and is still reported with all counts 0 and status 0.
							default:
								break;
							}
							// The sum is 1 for a handled action and 0 otherwise.
							cbMessage.setSync_event_count( cbMessage.getA_event_count() + cbMessage.getU_event_count() + cbMessage.getD_event_count() );
							cbMessage.setSync_status( 0 );
							// 提交回调
							if ( DataSyncCenter.this.kafkaProducer != null )
							{
								// No key is set, so the producer picks the partition; getBytes
								// uses the default charset.
								ProducerRecord<byte[], byte[]> kafkaRecord = new ProducerRecord<byte[], byte[]>( DataSyncCenter.this.cbtopic, JSON.toJSONString( cbMessage ).getBytes() );
								// send returns at once; the callback only logs errors.
								DataSyncCenter.this.kafkaProducer.send( kafkaRecord, new Callback()
								{
									public void onCompletion( RecordMetadata metadata, Exception e )
									{
										if ( e != null )
										{
											LOGGER.error( e.getMessage(), e );
											e.printStackTrace();
										}
										LOGGER.debug( "callback data send datacomplete!" );
									}
								} );
							}
							LOGGER.info( "==========message end===========" );
						}
						catch ( Exception e )
						{
							// Catching Exception keeps the consumer thread alive after a bad
							// message. Counts stay as they were: if delete threw, d_event_count is
							// 1 but sync_event_count stays 0 because the sum is never reached.
							cbMessage.setSync_status( 1 );
							// 提交回调
							if ( DataSyncCenter.this.kafkaProducer != null )
							{
								ProducerRecord<byte[], byte[]> kafkaRecord = new ProducerRecord<byte[], byte[]>( DataSyncCenter.this.cbtopic, JSON.toJSONString( cbMessage ).getBytes() );
								DataSyncCenter.this.kafkaProducer.send( kafkaRecord, new Callback()
								{
									public void onCompletion( RecordMetadata metadata, Exception e )
									{
										if ( e != null )
										{
											LOGGER.error( e.getMessage(), e );
											e.printStackTrace();
										}
										LOGGER.debug( "callback data send data complete!" );
									}
								} );
							}
							LOGGER.error( e.getMessage(), e );
						}
					}
				}
			} ) );
		}
	}

	/**
	 * 关闭
	 */
	public void close()
	{
		// The watchdog stops first so it cannot restart threads that are being stopped. Connector
		// shutdown then ends the streams, the threads are interrupted, and the producer's close
		// waits for pending sends.
		LOGGER.info( "shutdown data sync sdk" );
		if ( this.threadWatch != null )
		{
			this.threadWatch.shutdown();
		}
		if ( this.consumerConnector != null )
		{
			this.consumerConnector.shutdown();
		}
		if ( this.runThreads != null )
		{
			for ( Entry<String, Thread> t : this.runThreads.entrySet() )
			{
				t.getValue().interrupt();
			}
		}
		if ( this.kafkaProducer != null )
		{
			this.kafkaProducer.close();
		}
	}

	/**
	 * 动态注册
	 * 
	 * @param topic
	 * @param tClass
	 * @return
	 */
	public DataSyncCenter regist( String topic, String tClass )
	{
		// Must be called before init, which resolves and checks the class name.
		this.regists.put( topic, tClass );
		return this;
	}

	/**
	 * 动态注册
	 * 
	 * @param topic
	 * @param tClass
	 * @return
	 */
	public <T extends IDataDeal> DataSyncCenter regist( String topic, Class<T> tClass )
	{
		// Also read only by init; the type bound makes the IDataDeal check hold at compile time.
		this.regists_cla.put( topic, tClass );
		return this;
	}

	/**
	 * 设置注册内容
	 * 
	 * @param regists
	 */
	public void setRegists( Map<String, String> regists )
	{
		// Replaces the whole map, discarding earlier regist(String, String) calls.
		this.regists = regists;
	}

	/**
	 * 设置zookeeper地址
	 * 
	 * @param zoo_adress
	 *            地址格式：ip:port,ip2:port2,...
	 */
	public void setZoo_adress( String zoo_adress )
	{
		this.zoo_adress = zoo_adress;
	}

	/**
	 * 设置zookeeper地址
	 * 
	 * @param zoo_ip_a
	 *            zookeeper ip
	 * @param zoo_port_a
	 *            zookeeper 端口
	 */
	public void configConnection( String zoo_ip_a, Integer zoo_port_a )
	{
		// For example ("zk1", 2181) gives "zk1:2181", and a null port gives "zk1:null".
		this.zoo_adress = zoo_ip_a + ":" + zoo_port_a;
	}

	public void setSys_code( String sys_code )
	{
		// Becomes the consumer group.id and the p_key of every callback.
		this.sys_code = sys_code;
	}

	public void setKafka_adress( String kafka_adress )
	{
		// Bootstrap servers for the callback producer; when a ZooKeeper address is also set, init
		// skips the properties file.
		this.kafka_adress = kafka_adress;
	}

	public void setCbtopic( String cbtopic )
	{
		// Destination of callback records; a blank value leaves the producer unset.
		this.cbtopic = cbtopic;
	}

}
