package blackboard.platform.reporting.service;

import blackboard.persist.Id;
import blackboard.platform.reporting.BundleAssociation;
import blackboard.platform.reporting.ReportingException;

import java.util.List;

/**
 * Loads and saves the report bundles attached to elements.
 */
public interface BundleAssociationManager
{
  /**
   * The flags choose whether tags and parameter values are loaded too.
   */
  public List<BundleAssociation> loadAllByAssociatedElementId(Id elementId, boolean loadTags, boolean loadParameters)
    throws ReportingException;

  /** Saves the association and, when asked, replaces its stored tags and parameter values. */
  public void save(BundleAssociation assoc, boolean saveTags, boolean saveParameters) throws ReportingException;
}
