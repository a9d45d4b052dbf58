package blackboard.platform.cx.component;

import blackboard.base.FormattedText;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * <p>
 * ImportControl is an interface that allows a CxComponent implementation to perform a transformation in a controlled
 * environment.  The CxComponent implementation has access to all pertinent information and can access the log at
 * <code>getLogger</code>.
 * </p>
 */
public interface ImportControl
{
  /**
   * Get the destination course ID.
   *
   * @return the destination course ID.
   */
  public Id getDestinationCourseId();

  /**
   * Check to see if this is a restore
   *
   * @return true if this is a restore
   */
  public boolean isRestore();

  /**
   * Check to see if this is the structure (1st) pass.
   *
   * @return true for a structure pass. If false, then it is a content (2nd)
   * pass.
   */
  public boolean isStructureImport();

  /**
   * Generate an ID based on the type.  This API supports late-binding data types.
   *
   * @param type the data type of the object.
   * @param oldId the ID to lookup.  This ID is the previous version lookup to see if the ID was previously created (i.e. duplicate handling).
   * @return an Id in the expectation that it will be assigned to the object.
   */
  public Id generateId(DataType type, String oldId);

  /**
   * Lookup the new ID assigned to the old ID.
   *
   * @param oldId the old ID
   * @return the new ID or an empty new Id if not found.
   */
  public Id lookupIdMapping(Id oldId);

  /**
   * Register an id mapping.
   *
   * @param oldId the id of the old resource.
   * @param newId the id of the new mapping.
   */
  public void registerIdMapping(Id oldId, Id newId);

  /**
   * Import a formatted text string into a content, replacing/resolving any embedded file references.
   * 
   * @param ft the formatted text to import
   * @param guid the guid used for the formatted text
   * @return a new, formatted text.
   */
  public FormattedText importVTBEText(FormattedText ft, String guid);

  /**
   * Logger through which the component reports status and errors for this import run.
   */
  public CxComponentLogger getLogger();

  /**
   * Fetches the next package entry of the given resource type; doImport receives the first one, so
   * a component calls this to walk through the rest.
   */
  public GenericPackageEntry getNextPackageEntryForResourceType(String resourceType);
}
