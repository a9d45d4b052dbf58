/*
 * Both methods call BundleAssociationDAO and turn any exception into a ReportingException. save
 * first persists the association itself. Then, for each flag that is true, it replaces the stored
 * tags or parameter values: it deletes all existing rows and adds one row per current item.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.persist.Id;
import blackboard.platform.reporting.BundleAssociation;
import blackboard.platform.reporting.ReportDefinitionParameterValue;
import blackboard.platform.reporting.ReportingException;
import blackboard.platform.reporting.service.BundleAssociationManager;
import blackboard.platform.tagging.Tag;

import java.util.List;

/**
 * Keeps bundle associations through BundleAssociationDAO.
 */
public class BundleAssociationManagerImpl implements BundleAssociationManager
{
  @Override
  public List<BundleAssociation> loadAllByAssociatedElementId(Id elementId, boolean loadTags, boolean loadParameters)
    throws ReportingException
  {
    try
    {
      return BundleAssociationDAO.getInstance().loadAllByAssociatedElementId(elementId, loadTags, loadParameters);
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }

  @Override
  public void save(BundleAssociation assoc, boolean saveTags, boolean saveParameters) throws ReportingException
  {
    try
    {
      BundleAssociationDAO dao = BundleAssociationDAO.getInstance();
      // Persisting must come first, because the tag and parameter rows below are keyed by
      // assoc.getId().
      dao.persist(assoc);
      if (saveTags)
      {
        // Delete-then-add replaces the whole stored set. A null tag list leaves the association
        // with no tags, and addTag is called once per list entry, duplicates included.
        dao.deleteAllTags(assoc.getId());
        if (assoc.getTags() != null)
        {
          for (Tag tag : assoc.getTags())
          {
            dao.addTag(assoc.getId(), tag.getValue());
          }
        }
      }
      if (saveParameters)
      {
        // Parameters are replaced the same way as tags, and a null list leaves none stored.
        dao.deleteAllParameters(assoc.getId());
        if (assoc.getParameters() != null)
        {
          for (ReportDefinitionParameterValue param : assoc.getParameters())
          {
            dao.addParameter(assoc.getId(), param);
          }
        }
      }
    }
    catch (Exception e)
    {
      throw new ReportingException(e);
    }
  }
}
