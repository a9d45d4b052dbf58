package blackboard.platform.cx.component;

import blackboard.persist.Id;

/**
 * <p>
 * ExportControl is an interface that allows a CxComponent implementation to perform a transformation in a controlled
 * environment.  The CxComponent implementation has access to all pertinent information and can access the log at
 * <code>getLogger</code>.
 * </p>
 */
public interface ExportControl
{
  /**
   * Get the source course ID.
   *
   * @return the source ID.
   */
  public Id getSourceCourseId();
  
  /**
   * Check to see if this export is being used for an archive
   */
  public boolean isArchive();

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
   * Create a new entry 
   *
   * @param guid the guid of the entry to create
   * @return the new GenericPackageEntry
   */
  public GenericPackageEntry createNewEntry(String guid);
  
  /**
   * Get the filesystem path the export should use
   * @return the path string
   */
  public String getTmpCsExportPath();

  /**
   * Export the VTBE (formatted text) string.
   *
   * @param fileData the formatted text to export.
   */
  public void exportVTBEText(String fileData);

  /**
   * Logger through which the component reports status and errors for this export run.
   */
  public CxComponentLogger getLogger();  
}
