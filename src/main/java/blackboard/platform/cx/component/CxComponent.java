package blackboard.platform.cx.component;

import blackboard.data.content.Content;

/**
 * <p>
 * The component interface defines the minimum interface used by the framework to copy components.  Where the
 * interface intersects with the copy mechanism, documentation will describe required behavior.
 * </p>
 */
public interface CxComponent
{
  /**
   * Extension point.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.cxComponent";

  /**
   * Component Handle.  This is the extension handle name in the extension definition and must match the one returned here.
   *
   * @return a non-empty Component ID that one can use to identify the Component.
   */
  public String getComponentHandle();

  /**
   * Application Handle.  This is the name of the application (extension definition) that this component
   * belongs to.
   *
   * @return a non-empty ID that one can use to identify the application.
   */
  public String getApplicationHandle();

  /**
   * Get the user-visible name of the component.
   *
   * @return a string containing the name of the component.
   */
  public String getName();

  /**
   * The usage of the component allows the component to regulate when it should be used.  If
   * <code>Usage.ALWAYS</code> then it will always be processed.  If <code>Usage.CONFIGURABLE</code>, then
   * the component is configurable and <code>Usage.EXACT</code> is exactly handled by the component.
   *
   * @return the usage that defines when the component is processed.
   */
  public Usage getUsage();

  /**
   * Copy the component.
   *
   * @param oFSCopyHelper the copy control.
   */
  public void doCopy(CopyControl oFSCopyHelper);

  /**
   * Export the component.
   *
   * @param oFSExportHelper the export control.
   */
  public void doExport(ExportControl oFSExportHelper);

  /**
   * Import the component from a package entry.
   *
   * @param oEntry the first manifest item found for this resource type.  This
   * entry has not yet been converted to a resource type.
   * @param oImportControl the import control manager.
   */
  public void doImport(GenericPackageEntry oEntry, ImportControl oImportControl);

  /**
   * Hook for the component to do post processing for a new content when importing
   * a manifest.
   *
   * @param content the new content.
   * @param importControl the import control manager.
   */
  public void afterImportContent(Content content, ImportControl importControl);

  /**
   * Defines the usage of the component.
   */
  public static enum Usage
  {
    /**
     * Defines that bundle is applied for every action.
     */
    ALWAYS,

    /**
     * Defines that the bundle has configurable options.
     */
    CONFIGURABLE,

    /**
     * Defines that the bundle is processed exactly.
     */
    EXACT
  }
}
