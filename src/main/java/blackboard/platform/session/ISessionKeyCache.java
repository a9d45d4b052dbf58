/*
 * Lets a registry look up a cache's name and flush one session's entries.
 */
package blackboard.platform.session;

public interface ISessionKeyCache
{
  String getCacheName0();
  void flushAll(BbSession session);
}
