/*
 * Creates rubric association display loaders for gradebook items and outcome definitions. For a
 * supported type it loads the gradable item by id, builds a loader for that id, and fills in its
 * name, edit URL, type name and points possible. When the score provider helper returns null, it
 * falls back to a Grade Center edit page and a rubrics bundle string.
 */
package blackboard.platform.gradebook2;

import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.rubric.AssociatedEntityDisplayLoader;
import blackboard.data.rubric.BaseAssociatedEntityDisplayLoaderFactory;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * Grade Center AssociatedEntityDisplayLoaderFactory for Rubric Associations
 *
 *
 */
public class GbAssociatedEntityDisplayLoaderFactory extends BaseAssociatedEntityDisplayLoaderFactory
{
  public GbAssociatedEntityDisplayLoaderFactory()
  {
    // Clearing first leaves exactly these two data types in the inherited set.
    _supportedDataTypes.clear();
    _supportedDataTypes.add(GradableItem.DATA_TYPE);
    _supportedDataTypes.add(OutcomeDefinition.DATA_TYPE);
  }

  @Override
  public AssociatedEntityDisplayLoader getLoader(DataType dataType, Id id) throws Exception
  {
    if (_supportedDataTypes.contains(dataType))
    {
      GradableItem gradableItem = GradebookManagerFactory.getInstanceWithoutSecurityCheck().getGradebookItem(id);
      // The loader's constructor fetches the same item again for its own use; the copy loaded
      // above only supplies the display fields.
      GbAssociatedEntityDisplayLoader baedl =  new GbAssociatedEntityDisplayLoader(id);
      baedl.setName(gradableItem.getDisplayColumnName());

      ScoreProviderHelper scoreProviderHelper = ScoreProviderHelper.getInstance();
      
      String editUrl = scoreProviderHelper.getItemEditUrl(gradableItem, null);
      if(null == editUrl)
        editUrl = "/webapps/gradebook/do/instructor/addModifyItemDefinition?actionType=modify&course_id="
                + gradableItem.getCourseId().toExternalString()
                + "&id=" + gradableItem.getId().toExternalString();
      baedl.setEditUrl(editUrl);
      
      String typeName = scoreProviderHelper.getTypeName(gradableItem);
      if(null == typeName)
        typeName = BundleManagerFactory.getInstance().getBundle("rubrics").getString("rubric.association.type.gradebook.main");
      baedl.setTypeName(typeName);

      baedl.setPointsPossible(gradableItem.getPointsPossibleForDisplay());
      return baedl;
    } 
    // Unsupported data types give null instead of an exception.
    return null;
  }
}
