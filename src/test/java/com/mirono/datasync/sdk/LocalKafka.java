/*
 * Starts an in-process ZooKeeper server and then a single Kafka broker registered with it, both on
 * loopback, and stop shuts them down in reverse order. start must come before stop, and each start
 * uses a new temporary directory, so no data is carried over from earlier runs.
 */
package com.mirono.datasync.sdk;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A real ZooKeeper server and Kafka broker on 127.0.0.1:2181 and 127.0.0.1:9092, the addresses
 * of data_sync_sdk.properties, with their data in a new temporary folder. Its main keeps them
 * running for the example.
 */
public class LocalKafka
{
	private ServerCnxnFactory zooFactory;
	private KafkaServerStartable broker;

	public LocalKafka start() throws Exception
	{
		File dir = Files.createTempDirectory( "data_sync_sdk" ).toFile();
		// Snapshots and transaction log share one folder; the tick time is 500 ms.
		ZooKeeperServer zooKeeper = new ZooKeeperServer( new File( dir, "zookeeper" ), new File( dir, "zookeeper" ), 500 );
		// Accepts at most 60 client connections.
		this.zooFactory = ServerCnxnFactory.createFactory( new InetSocketAddress( "127.0.0.1", 2181 ), 60 );
		this.zooFactory.startup( zooKeeper );
		Properties props = new Properties();
		props.put( "broker.id", "0" );
		props.put( "listeners", "PLAINTEXT://127.0.0.1:9092" );
		props.put( "zookeeper.connect", "127.0.0.1:2181" );
		props.put( "log.dirs", new File( dir, "kafka" ).getPath() );
		// With a single broker, the offsets topic that consumer groups use can only have one
		// replica.
		props.put( "offsets.topic.replication.factor", "1" );
		// A new consumer group gets its partitions without the default rebalance delay.
		props.put( "group.initial.rebalance.delay.ms", "0" );
		this.broker = new KafkaServerStartable( KafkaConfig.fromProps( props ) );
		this.broker.startup();
		return this;
	}

	public void stop()
	{
		this.broker.shutdown();
		// Waits for the broker to finish before ZooKeeper, which it is registered with, goes down.
		this.broker.awaitShutdown();
		this.zooFactory.shutdown();
	}

	public static void main( String[] args ) throws Exception
	{
		// stop is never called here.
		new LocalKafka().start();
		System.out.println( "ZooKeeper on 127.0.0.1:2181 and Kafka on 127.0.0.1:9092 are up; Ctrl-C stops them" );
	}
}
