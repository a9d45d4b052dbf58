/*
 * Stores and fetches Java objects in Redis through a pooled Jedis wrapper. Values are turned into
 * bytes by pooled Kryo instances, and keys pass through a key handler before they reach the
 * server. startup reads host, port, password, timeout and pool sizes from configuration, builds
 * the pool, pings it, and only then marks the service started; most other methods check that flag
 * first. When the pool reports itself unavailable, reads return empty results and writes return
 * without storing anything. Batch reads and writes use a pipeline, and the admin methods turn
 * client, config, info and slowlog replies into plain Java types.
 */
package blackboard.platform.redis.impl;

import blackboard.platform.BbServiceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.redis.RedisClient;
import blackboard.platform.redis.RedisKeyHandler;
import blackboard.platform.redis.RedisKeyHandlerFactory;
import blackboard.platform.redis.RedisRuntimeException;
import blackboard.platform.redis.RedisService;
import blackboard.platform.redis.Slowlog;
import blackboard.platform.serialization.KryoPool;
import blackboard.platform.serialization.KryoPoolFactory;
import blackboard.util.ExceptionUtil;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.util.SafeEncoder;

public class RedisServiceImpl implements RedisService
{
  /**
   * Number of entries getSlowlog asks the server for.
   */
  private static final int MAX_SLOWLOG = 15;
  /**
   * Created in startup and destroyed in shutdown; serialize and deserialize borrow one Kryo per
   * call and release it in their finally blocks.
   */
  private KryoPool _kryoPool;
  /**
   * Applied with encode to every key and pattern sent to the server, and reversed with decode only
   * in keys(), so callers work with unencoded names.
   */
  private RedisKeyHandler _keyEncoder;
  /**
   * Volatile so other threads see startup's write; it becomes true only after the ping succeeds,
   * and checkRedisStatus throws IllegalStateException while it is false.
   */
  private volatile boolean _started = false;
  /**
   * Assigned in startup before the ping, so it can be non-null even when _started is false;
   * methods guard on _started, not on this field.
   */
  private JedisPoolBonus _pool;

  @Override
  public Long del(final Set<String> keys)
  {
    Preconditions.checkNotNull(keys, "keys cannot be null");
    checkRedisStatus();

    // An empty set is answered locally, so DEL is never sent without arguments.
    if (keys.isEmpty())
    {
      return 0L;
    }

    if (!_pool.isAvailable())
    {
      return 0L;
    }

    // Keys are encoded before a connection is borrowed, so encoder work does not run while a
    // pooled connection is held.
    final List<String> keysUsed = Lists.newArrayList();
    for (String key : keys)
    {
      keysUsed.add(_keyEncoder.encode(key));
    }

    return _pool.withJedis(new JedisPoolBonus.JedisOperation<Long>()
    {
      @Override
      public Long execute(Jedis jedis)
      {
        return jedis.del(keysUsed.toArray(new String[keysUsed.size()]));
      }
    });
  }

  @Override
  public Long del(String key)
  {
    checkKey(key);

    return del(Sets.newHashSet(key));
  }

  /**
   * Rebuilds an object with readClassAndObject, so the bytes must have been written by serialize,
   * which stores the class along with the data. The work runs inside doPrivileged so that Kryo's
   * reflective loading uses this code's permissions. Any failure, including one from the pool's
   * get, is passed to ExceptionUtil.checkForThreadDeath and then wrapped in a KryoException.
   */
  private Object deserialize(final byte[] bytes)
  {
    Preconditions.checkNotNull(bytes);
    return AccessController.doPrivileged(new PrivilegedAction<Object>()
    {
      @Override
      public Object run()
      {
        Object obj = null;
        Input input = new Input(new ByteArrayInputStream(bytes));
        Kryo kryo = null;
        try
        {
          kryo = _kryoPool.get();
          obj = kryo.readClassAndObject(input);
        } catch (Throwable t)
        {
          ExceptionUtil.checkForThreadDeath(t);
          throw new KryoException("Kryo deserialization failed", t);
        } finally
        {
          // Runs on success and on failure. kryo is still null when the pool's get itself threw,
          // and in that case nothing is released.
          input.close();
          try
          {
            if (kryo != null)
            {
              _kryoPool.release(kryo);
            }
          } catch (Exception e)
          {
            throw new KryoException("Kryo deserialization failed", e);
          }
        }
        return obj;
      }
    });
  }

  @Override
  public Object get(String key)
  {
    checkKey(key);

    return getInternal(key).orNull();
  }

  @Override
  public <T> T get(String key, Class<T> clazz)
  {
    checkKey(key);
    Preconditions.checkNotNull(clazz, "class cannot be null");

    Optional<Object> result = getInternal(key);
    if (result.isPresent())
    {
      return clazz.cast(result.get());
    }

    return null;
  }

  @Override
  public Map<String, Object> getAll(final Set<String> keys) throws RedisRuntimeException
  {
    Preconditions.checkNotNull(keys, "keys cannot be null");
    checkRedisStatus();

    final Map<String, Object> result = Maps.newHashMap();
    if (!_pool.isAvailable())
    {
      return result;
    }
    return _pool.withJedis(new JedisPoolBonus.JedisOperation<Map<String, Object>>()
    {
      @Override
      public Map<String, Object> execute(Jedis jedis)
      {
        Pipeline pipeline = jedis.pipelined();
        Map<String, Response<byte[]>> responses = Maps.newHashMap();
        for (String each : keys)
        {
          // Converting the encoded key with SafeEncoder produces the same bytes setInternal writes
          // under, so the binary GET finds them.
          byte[] key = SafeEncoder.encode(_keyEncoder.encode(each));
          responses.put(each, pipeline.get(key));
        }
        pipeline.sync();

        // Responses are only readable after sync; missing keys are left out
        for (Map.Entry<String, Response<byte[]>> entry : responses.entrySet())
        {
          byte[] value = entry.getValue().get();
          if (null != value)
          {
            result.put(entry.getKey(), deserialize(value));
          }
        }

        return result;
      }
    });
  }

  @Override
  public List<RedisClient> getClients()
  {
    checkRedisStatus();
    if (!_pool.isAvailable())
    {
      return Lists.newArrayList();
    }

    try
    {
      return _pool.withJedis(new JedisPoolBonus.JedisOperation<List<RedisClient>>()
      {
        @Override
        public List<RedisClient> execute(Jedis jedis)
        {
          // The script's reply is cast straight to String before parsing.
          String result = (String) jedis.eval("return redis.call('CLIENT','LIST')");

          return resolveClients(result);
        }
      });
    } catch (JedisDataException jde)
    {
      // The server may refuse CLIENT LIST inside scripts; report no clients then
      if (jde.getMessage().contains("This Redis command is not allowed from scripts"))
      {
        return Lists.newArrayList();
      } else
      {
        throw jde;
      }
    }
  }

  @Override
  public Map<String, String> getConfig()
  {
    checkRedisStatus();
    if (!_pool.isAvailable())
    {
      return Maps.newHashMap();
    }

    return _pool.withJedis(new JedisPoolBonus.JedisOperation<Map<String, String>>()
    {
      @Override
      public Map<String, String> execute(Jedis jedis)
      {
        // CONFIG GET returns alternating names and values
        List<String> config = jedis.configGet("*");
        Map<String, String> result = Maps.newHashMap();
        Iterator<String> itr = config.iterator();
        while (itr.hasNext())
        {
          String key = itr.next();
          if (!itr.hasNext())
          {
            break;
          }
          String value = itr.next();
          result.put(key, value);
        }
        result.put("host", _pool.getHost());
        result.put("port", String.valueOf(_pool.getPort()));

        return ImmutableMap.copyOf(result);
      }
    });
  }

  @Override
  public Map<String, String> getInfo()
  {
    checkRedisStatus();
    if (!_pool.isAvailable())
    {
      return Maps.newHashMap();
    }

    return _pool.withJedis(new JedisPoolBonus.JedisOperation<Map<String, String>>()
    {
      @Override
      public Map<String, String> execute(Jedis jedis)
      {
        String info = jedis.info();
        Properties properties = new Properties();
        StringReader reader = new StringReader(info);
        try
        {
          properties.load(reader);
          return Maps.fromProperties(properties);
        } catch (IOException e)
        {
          LogServiceFactory.getInstance().logError("Failed to load redis info", e);
        }
        return Maps.newHashMap();
      }
    });
  }

  @Override
  public List<Slowlog> getSlowlog()
  {
    checkRedisStatus();
    if (!_pool.isAvailable())
    {
      return Lists.newArrayList();
    }
    return _pool.withJedis(new JedisPoolBonus.JedisOperation<List<Slowlog>>()
    {
      @Override
      public List<Slowlog> execute(Jedis jedis)
      {
        List<redis.clients.util.Slowlog> logs = jedis.slowlogGet(MAX_SLOWLOG);
        List<Slowlog> result = Lists.newArrayList();
        for (redis.clients.util.Slowlog log : logs)
        {
          Slowlog slowlog = new Slowlog();
          slowlog.setId(log.getId());
          slowlog.setTimeStamp(log.getTimeStamp());
          slowlog.setExecutionTime(log.getExecutionTime());
          slowlog.setArgs(log.getArgs());
          result.add(slowlog);
        }

        return result;
      }
    });
  }

  @Override
  public boolean isAvailable()
  {
    checkRedisStatus();
    return _pool.ping();
  }

  @Override
  public Set<String> keys(final String pattern)
  {
    Preconditions.checkNotNull(pattern, "pattern cannot be null");
    checkRedisStatus();
    if (!_pool.isAvailable())
    {
      return Sets.newHashSet();
    }
    return _pool.withJedis(new JedisPoolBonus.JedisOperation<Set<String>>()
    {
      @Override
      public Set<String> execute(Jedis jedis)
      {
        Set<String> keys = jedis.keys(_keyEncoder.encode(pattern));
        Set<String> results = Sets.newHashSet();
        for (String key : keys)
        {
          results.add(_keyEncoder.decode(key));
        }

        return ImmutableSet.copyOf(results);
      }
    });
  }

  @Override
  public void shutdown()
  {
    if (null != _pool)
    {
      _pool.destroy();
    }
    if (null != _kryoPool)
    {
      try
      {
        _kryoPool.destroy();
      } catch (Exception ex)
      {
      }
    }
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return RedisService.class;
  }

  @Override
  public void startup() throws RedisRuntimeException
  {
    ConfigurationService configService = ConfigurationServiceFactory.getInstance();
    String host = configService.getBbProperty("bbconfig.redis.hostname");
    if (Strings.isNullOrEmpty(host))
    {
      throw new RedisRuntimeException("Redis is not configured (set bbconfig.redis.hostname)");
    }
    if (_started)
    {
      throw new RedisRuntimeException("RedisService is already started");
    }
    try
    {
      String portStr = configService.getBbProperty("bbconfig.redis.port");
      int port = Integer.valueOf(defaultIfEmpty(portStr, "6379")).intValue();
      String password = configService.getBbProperty("bbconfig.redis.password");
      String conTimeout = configService.getBbProperty("bbconfig.redis.connection.timeout");
      int connectionTimeout = Integer.valueOf(defaultIfEmpty(conTimeout, "2")).intValue();

      String poolMaxActive = configService.getBbProperty("bbconfig.redis.connection.max");
      String poolMaxIdle = configService.getBbProperty("bbconfig.redis.connection.idle");
      String poolMaxWait = configService.getBbProperty("bbconfig.redis.connection.wait");

      JedisPoolConfig config = new JedisPoolConfig();
      config.setMaxTotal(Integer.valueOf(defaultIfEmpty(poolMaxActive, "300")).intValue());
      config.setMaxIdle(Integer.valueOf(defaultIfEmpty(poolMaxIdle, "20")).intValue());
      config.setMaxWaitMillis(Integer.valueOf(defaultIfEmpty(poolMaxWait, "20")).intValue());

      _keyEncoder = RedisKeyHandlerFactory.getKeyEncoder();
      KryoPoolFactory factory = new KryoPoolFactory();
      _kryoPool = factory.newInstance(null);

      // A null or empty password selects the constructor that takes no password.
      if (Strings.isNullOrEmpty(password))
      {
        _pool = new JedisPoolBonus(config, host, port, connectionTimeout * 1000);
      } else
      {
        _pool = new JedisPoolBonus(config, host, port, connectionTimeout * 1000, password);
      }
      if (!_pool.ping())
      {
        throw new BbServiceException("Start RedisService failed, cannot connect to redis service located at: " + host + ":" +
            port);
      }
      _started = true;
    } catch (Exception e)
    {
      throw new RedisRuntimeException("Start RedisService failed", e);
    }
  }

  @Override
  public void set(Map<String, Object> entries)
  {
    set(entries, -1L);
  }

  @Override
  public void set(Map<String, Object> entries, long expire)
  {
    Preconditions.checkNotNull(entries, "entries cannot be null");

    // An empty map returns before setInternal, so no started check runs and no exception is thrown
    // when the service is not started.
    if (!entries.isEmpty())
    {
      setInternal(entries, expire);
    }
  }

  @Override
  public void set(String key, Object value)
  {
    set(key, value, -1L);
  }

  private void checkValue(Object value)
  {
    Preconditions.checkNotNull(value, "value cannot be null");
  }

  @Override
  public void set(String key, Object value, long expire)
  {
    checkKey(key);
    checkValue(value);
    setInternal(key, value, expire);
  }

  private void checkKey(String key)
  {
    Preconditions.checkNotNull(key, "key cannot be null");
  }

  private void checkRedisStatus()
  {
    Preconditions.checkState(_started, "Redis service is not started");
  }

  private String defaultIfEmpty(String value, String defaultValue)
  {
    return Strings.isNullOrEmpty(value) ? defaultValue : value;
  }

  private Optional<Object> getInternal(final String key)
  {
    checkRedisStatus();
    if (!_pool.isAvailable())
    {
      return Optional.absent();
    }
    // The key is encoded and converted to bytes before a connection is borrowed.
    final byte[] keyUsed = SafeEncoder.encode(_keyEncoder.encode(key));

    return _pool.withJedis(new JedisPoolBonus.JedisOperation<Optional<Object>>()
    {
      @Override
      public Optional<Object> execute(Jedis jedis)
      {
        byte[] value = jedis.get(keyUsed);
        if (null == value)
        {
          return Optional.absent();
        }
        return Optional.of(deserialize(value));
      }
    });
  }

  private List<RedisClient> resolveClients(String value)
  {
    Iterator<String> clients = Splitter.on("\n").omitEmptyStrings().trimResults().split(value).iterator();
    List<RedisClient> result = Lists.newArrayList();
    while (clients.hasNext())
    {
      Map<String, String> attributes = Splitter.on(' ').trimResults().withKeyValueSeparator("=").split(clients.next());
      RedisClient client = new RedisClient();
      client.setAddress(attributes.get("addr"));
      client.setAge(Long.valueOf(attributes.get("age")));
      client.setCmd(attributes.get("cmd"));
      client.setDb(Long.valueOf(attributes.get("db")));
      client.setEvents(attributes.get("events"));
      client.setFileDescriptor(Long.valueOf(attributes.get("fd")));
      client.setFlag(attributes.get("flags"));
      client.setIdle(Long.valueOf(attributes.get("idle")));
      client.setMatchingSubscription(Long.valueOf(attributes.get("psub")));
      client.setMulti(Long.valueOf(attributes.get("multi")));
      client.setOutputBufferLength(Long.valueOf(attributes.get("obl")));
      client.setOutputListLength(Long.valueOf(attributes.get("oll")));
      client.setOutputMemory(Long.valueOf(attributes.get("omem")));
      client.setQueryBuffer(Long.valueOf(attributes.get("qbuf")));
      client.setQueryBufferFree(Long.valueOf(attributes.get("qbuf-free")));
      client.setSubscription(Long.valueOf(attributes.get("sub")));
      result.add(client);
    }
    return result;
  }

  private byte[] serialize(final Object obj)
  {
    Preconditions.checkNotNull(obj);

    return AccessController.doPrivileged(new PrivilegedAction<byte[]>()
    {

      @Override
      public byte[] run()
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Output output = new Output(baos);
        Kryo kryo = null;
        try
        {
          kryo = _kryoPool.get();
          kryo.writeClassAndObject(output, obj);
          // Output buffers internally, so it must be flushed before the bytes are read, or the
          // array would lack the buffered tail.
          output.flush();
          return baos.toByteArray();
        } catch (Throwable t)
        {
          ExceptionUtil.checkForThreadDeath(t);
          throw new KryoException("Kryo serialization failed", t);
        } finally
        {
          output.close();
          try
          {
            if (kryo != null)
            {
              _kryoPool.release(kryo);
            }
          } catch (Exception e)
          {
            throw new KryoException("Kryo deserialization failed", e);
          }
        }
      }
    });
  }

  private void setInternal(final Map<String, Object> entries, final long expire)
  {
    checkRedisStatus();
    if (!_pool.isAvailable())
    {
      return;
    }
    _pool.withJedis(new JedisPoolBonus.JedisOperation<Void>()
    {
      @Override
      public Void execute(Jedis jedis)
      {
        Pipeline pipeline = jedis.pipelined();
        for (Map.Entry<String, Object> entry : entries.entrySet())
        {
          byte[] key = SafeEncoder.encode(_keyEncoder.encode(entry.getKey()));
          byte[] value = serialize(entry.getValue());
          if (expire > 0L)
          {
            // The same expiry applies to every entry; the cast to int matches SETEX's signature
            // here.
            pipeline.setex(key, (int) expire, value);
          } else
          {
            pipeline.set(key, value);
          }
        }

        pipeline.sync();

        return null;
      }
    });
  }

  private void setInternal(final String key, final Object value, final long expire)
  {
    checkRedisStatus();
    if (!_pool.isAvailable())
    {
      return;
    }
    final byte[] keyUsed = SafeEncoder.encode(_keyEncoder.encode(key));
    final byte[] valueUsed = serialize(value);
    _pool.withJedis(new JedisPoolBonus.JedisOperation<Void>()
    {
      @Override
      public Void execute(Jedis jedis)
      {
        if (expire > 0L)
        {
          jedis.setex(keyUsed, (int) expire, valueUsed);
        } else
        {
          jedis.set(keyUsed, valueUsed);
        }

        return null;
      }
    });
  }
}
