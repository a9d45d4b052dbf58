/*
 * Holds the element and attribute names read from the queue configuration file, along with size
 * limits used when the broker is set up. The three usage defaults are byte counts: 256 * 1024 *
 * 1024 is 256 MiB of memory, 100 * 1024^3 is 100 GiB of store and 50 * 1024^3 is 50 GiB of temp
 * space.
 */
package blackboard.platform.messagequeue.impl.activemq;

/**
 * Constants that are used in the configuration file and the broker startup
 *
 */
public interface ActiveMQConstants
{
  String HANDLERS = "handlers";
  String HANDLER = "handler";
  String HANDLER_CLASS = "handlerClass";
  String HANDLER_THREADS = "handlerThreads";
  String QUEUE = "queue";
  // general attribute names
  String ACTIVEMQ = "activeMQ";
  String AUTHENTICATION = "authentication";
  String CLIENT = "client";
  String BROKER = "broker";
  // dirs
  String DATA_DIRECTORY = "dataDirectory";
  String TEMP_DATA_DIRECTORY = "activemq";
  // persistence
  String KAHA_PERSISTENCE = "kahaPersistence";
  String JDBC_PERSISTANCE = "jdbcPersistence";
  String CREATE_TABLES_ON_STARTUP = "createTablesOnStartup";
  String JDBC_STATEMENTS = "statements";
  String LOCKER = "locker";
  String LEASE_DATABASE_LOCKER = "lease-database-locker";
  String DIRECTORY = "directory";
  String TRANSPORT_CONNECTORS = "transportConnectors";
  String TRANSPORT_CONNECTOR = "transportConnector";
  String URI = "uri";
  String CONNECTOR_PORT = "connectorPort";
  String DISCOVERY_URI = "discoveryUri";
  // system usage
  String SYSTEM_USAGE = "systemUsage";
  String MEMORY_USAGE = "memoryUsage";
  String STORE_USAGE = "storeUsage";
  String TEMP_USAGE = "tempUsage";
  String USAGE_LIMIT = "limit";
  long DEFAULT_MEMORY_LIMIT = 256L * 1024L * 1024L;
  long DEFAULT_STORE_LIMIT = 100L * 1024L * 1024L * 1024L;
  long DEFAULT_TEMP_LIMIT = 50L * 1024L * 1024L * 1024L;
  
  // credentials and connection settings
  String USERNAME = "username";
  String PASSWORD = "password";
  String RETRY_COUNT = "retryCount";
  /**
   * ActiveMQConnectionPool looks up this key and the next one in its config map and parses the
   * values as integers, using 5 when a value is missing or not a number.
   */
  String CONNECTION_POOL_MAX_IDLE ="maxIdleConnections";
  String CONNECTION_POOL_INIT = "initConnections";
}
