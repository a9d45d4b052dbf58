package blackboard.platform.cx.component;

import blackboard.data.content.Content;

/**
 * <p>
 * Abstract convenience class for implementing the {@link CxComponent} interface.  All the methods defined by
 * <code>CxComponent</code> are defined here, but the major methods take no action.
 * </p>
 */
public abstract class AbstractCxComponent implements CxComponent
{
  /**
   * Every hook here is a no-op, so a subclass only needs to override the operations it supports.
   */
  public void doCopy(CopyControl CopyControl)
  {

  }

  public void doExport(ExportControl exportControl)
  {
    
  }

  public void doImport(GenericPackageEntry oEntry, ImportControl oImportControl)
  {
    
  }

  public void afterImportContent(Content content, ImportControl importControl)
  {
    
  }
}
