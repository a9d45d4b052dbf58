/*
 * Builds, once when the class loads, the mapping between Tag and the tag table that the loader and
 * persister implementations use.
 */
package blackboard.platform.tagging.service;

import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.tagging.Tag;

/**
 * Maps {@link Tag} onto the table <code>tag</code>.
 */
public class TagDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap( Tag.class, "tag" );
    // The id attribute maps to column pk1, and the Value attribute, the tag's text, maps to column
    // value.
    MAP.addMapping( new IdMapping( "id", Tag.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    MAP.addMapping( new StringMapping( "Value", "value", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
  }
}
