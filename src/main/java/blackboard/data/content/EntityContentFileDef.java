package blackboard.data.content;

/**
 * 
 * An interface definition for EntityContentFile.
 * 
 */
public interface EntityContentFileDef extends ContentFileDef
{
  /**
   * Attribute key under which the owning entity id is stored.
   */
  public static final String ENTITY_ID = "entityId";
}
