/*
 * Gives the held entity record's key for the method key of the entity_record variable; any other
 * method yields null, leaving the variable as written.
 */
package blackboard.util.resolver;

import blackboard.persist.metadata.service.EntityTypeRegistry;

/**
 * Resolves <code>@X@entity_record.key@X@</code> to the key of the entity type in use.
 */
public class EntityRecordResolver implements ResolverComponent
{
  private final EntityTypeRegistry.EntityRecord _record;

  public EntityRecordResolver( EntityTypeRegistry.EntityRecord record )
  {
    _record = record;
  }

  public String[] getKeys()
  {
    return new String[] { "entity_record" };
  }

  public String resolve( String method, String[] attributes )
  {
    // The method is matched ignoring case, and attributes are not used.
    return "key".equalsIgnoreCase( method ) ? _record.getKey() : null;
  }
}
