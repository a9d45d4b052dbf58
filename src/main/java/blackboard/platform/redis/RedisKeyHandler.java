package blackboard.platform.redis;

/**
 * Implementations of this interface will be used to apply and strip namespace or other identification to individually
 * stored Redis values.
 * For example, it could apply a digest to the key as follows:
 * <code><![CDATA[
 * public String encode(String key) {
 *   return hashAlg(key);
 * }
 *
 * public String decode(String key) {
 *   return <originalKey>;
 * }
 * ]]></code>
 * Note that we do not guarantee there will be only one instance of an implementation, or if
 * multiple instances will share the same notion of key encoding.
 */
public interface RedisKeyHandler
{

  /**
   * Applies an encoding to the key to be used within Redis.
   *
   * @param key the original key
   * @return encoded key to be used within Redis
   */
  String encode(String key);

  /**
   * Removes the encoding applied to a Redis key.
   *
   * @param key the encoded key
   * @return decoded key
   */
  String decode(String key);

}
