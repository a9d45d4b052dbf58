/*
 * Declares, in a static block run once at class load, how ForumRegistryEntry properties map onto
 * forum_registry columns for the forum registry loader.
 */
package blackboard.persist.registry.impl;

import blackboard.data.discussionboard.Forum;
import blackboard.data.registry.ForumRegistryEntry;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Column map of forum_registry, the key/value settings of a forum (such as its grade handle).
 */
public class ForumRegistryEntryDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap(ForumRegistryEntry.class, "forum_registry");
    MAP.addMapping(new IdMapping("id", ForumRegistryEntry.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new StringMapping("Key", "registry_key", Use.INPUT, Use.INPUT, false));
    // Unlike the course map, there are no created, modified or row status columns; an entry is
    // only a key, a value and a forum.
    MAP.addMapping(new StringMapping("Value", "registry_value", Use.INPUT, Use.INPUT, false, true));
    MAP.addMapping(new IdMapping("ForumId", Forum.DATA_TYPE, "forummain_pk1", Use.INPUT, Use.INPUT, false));
  }
}
