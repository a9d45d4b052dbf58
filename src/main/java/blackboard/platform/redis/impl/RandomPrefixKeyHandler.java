/*
 * Adds a per-installation random prefix to Redis keys and strips it again. The prefix is made or
 * read once per JVM, on the first encode or decode, and is then shared by every handler instance.
 * It is kept in a key_prefix file under the shared content directory's redis folder, so every
 * process reading that directory uses the same prefix.
 */
package blackboard.platform.redis.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.redis.RedisKeyHandler;
import blackboard.platform.redis.RedisRuntimeException;
import blackboard.util.FileUtil;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;

/**
 * Random Prefix Key Handler
 * Prefixes a random string to the key.
 * The prefix is stored to a file in the shared content directory, so it is reused once created.
 */
public class RandomPrefixKeyHandler implements RedisKeyHandler
{

  private static final String SPLITTER = "||";

  /**
   * Any RedisRuntimeException thrown here reaches the first encode or decode call that needed the
   * prefix.
   */
  private static final Supplier<String> PREFIX_SUPPLIER = Suppliers.memoize(
      new Supplier<String>()
      {
        @Override
        public String get()
        {
          File content = ConfigurationServiceFactory.getInstance().getSharedContentDir();
          File redisDir = new File(content, "redis");
          if (!redisDir.exists())
          {
            if (!redisDir.mkdirs())
            {
              throw new RedisRuntimeException("Unable to create redis directory");
            }
          }

          File file = new File(redisDir, "key_prefix");
          if (file.exists())
          {
            // An existing file always wins, so a prefix is generated only when no file is present
            // yet.
            return readPrefix(file);
          }
          else
          {
            return writePrefix(file);
          }
        }

        private String readPrefix(File file)
        {
          FileChannel channel = null;
          try
          {
            channel = new RandomAccessFile(file, "r").getChannel();
            // Reads the whole file in one read call into a buffer sized to the file; the bytes are
            // decoded with the platform default charset.
            ByteBuffer buf = ByteBuffer.allocate((int) channel.size());
            channel.read(buf);
            // The whole file content becomes the prefix, with no trimming. An empty file (not yet
            // written, or its write failed) is no prefix; the failure is not memoized.
            String prefix = new String(buf.array());
            if (prefix.isEmpty())
            {
              throw new RedisRuntimeException("Failed to get the key prefix");
            }
            return prefix;
          }
          catch (IOException e)
          {
            throw new RedisRuntimeException("Failed to get the key prefix", e);
          }
          finally
          {
            if (null != channel)
            {
              try
              {
                channel.close();
              }
              catch (IOException e)
              {
                // do nothing.
              }
            }
          }
        }

        private String writePrefix(File file)
        {
          FileChannel channel = null;
          try
          {
            FileUtil.createNewFile(file, false);
            channel = new RandomAccessFile(file, "rw").getChannel();
            // The prefix is a signed int in decimal, for example "-1849302211" or "73310", at most
            // eleven characters. It has only digits and '-', so it never contains the "||"
            // separator.
            String prefix = String.valueOf(new SecureRandom().nextInt());
            ByteBuffer buf = ByteBuffer.wrap(prefix.getBytes(StandardCharsets.UTF_8));
            channel.write(buf);
            // Forces content and metadata to disk before the prefix is used, so other readers of
            // the file see the same value.
            channel.force(true);
            return prefix;
          }
          catch (IOException e)
          {
            // the file could not be written, fall back to reading the existing prefix
            return readPrefix(file);
          }
          finally
          {
            if (null != channel)
            {
              try
              {
                channel.close();
              }
              catch (IOException e)
              {
                // do nothing.
              }
            }
          }
        }
      }
  );

  @Override
  public String encode(String key)
  {
    Preconditions.checkNotNull(key, "key cannot be null");
    // For example, prefix "73310" and key "quiz||42" encode to "73310||quiz||42".
    return PREFIX_SUPPLIER.get() + SPLITTER + key;
  }

  @Override
  public String decode(String key)
  {
    Preconditions.checkNotNull(key, "key cannot be null");
    // Requires only that the prefix occurs somewhere in the key; the split then drops everything
    // up to the first separator.
    Preconditions.checkArgument(key.contains(PREFIX_SUPPLIER.get()), "the key is not encoded");
    // Because the prefix cannot contain "||", the first separator is the one after the prefix.
    // With a limit of 2, "73310||quiz||42" decodes to "quiz||42", with any later separators kept.
    Iterator<String> itr = Splitter.on(SPLITTER).limit(2).split(key).iterator();
    // skip the prefix
    itr.next();
    return itr.next();
  }
}
