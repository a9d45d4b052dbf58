package blackboard.platform.redis;

import blackboard.platform.SingletonService;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every operation can throw the unchecked RedisRuntimeException, so failures surface at the call
 * site even though nothing is declared as checked.
 */
public interface RedisService extends SingletonService
{
  void startup() throws RedisRuntimeException;

  void shutdown();
  
  boolean isAvailable();
  
  void set(String key, Object value) throws RedisRuntimeException;

  /**
   * RedisCache passes -1 here for entries that never expire.
   */
  void set(String key, Object value, long expire) throws RedisRuntimeException;
  
  Object get(String key) throws RedisRuntimeException;
  
  <T> T get(String key, Class<T> type) throws RedisRuntimeException;

  /**
   * The keys are full Redis keys. RedisCache maps the returned keys back with the same separator
   * split, so they must come back in the same form.
   */
  Map<String, Object> getAll(Set<String> keys) throws RedisRuntimeException;
  
  Long del(String key) throws RedisRuntimeException;
  
  void set(Map<String, Object> entries) throws RedisRuntimeException;
  
  void set(Map<String, Object> entries, long expire) throws RedisRuntimeException;
  
  Long del(Set<String> keys) throws RedisRuntimeException;

  /**
   * The pattern is a Redis glob. RedisCache passes the cache name followed by "*".
   */
  Set<String> keys(String keysPattern) throws RedisRuntimeException;

  /**
   * Returns the Redis slow log.
   * 
   * @return Redis slow log
   * @throws RedisRuntimeException on operation failure, either invalid response or connection failure
   */
  List<Slowlog> getSlowlog() throws RedisRuntimeException;

  /**
   * Returns the Redis information.
   * 
   * @return Redis information
   * @throws RedisRuntimeException on operation failure, either invalid response or connection failure
   */
  Map<String , String>  getInfo() throws RedisRuntimeException;

  /**
   * Returns the Redis configuration.
   * 
   * @return Redis configuration
   * @throws RedisRuntimeException on operation failure, either invalid response or connection failure
   */
  Map<String, String> getConfig() throws RedisRuntimeException;

  /**
   * Returns the list of Redis clients.
   * 
   * @return the list of Redis clients
   * @throws RedisRuntimeException on operation failure, either invalid response or connection failure
   */
  List<RedisClient> getClients() throws RedisRuntimeException;

}
