/*
 * Manages lesson plan content through the shared content loader and persister, and keeps the
 * course's resource-link records in step with the saved text. Saving runs in a fixed order: the
 * links of an already stored plan are unregistered, the plan is persisted, and then the embedded
 * links in each component's HTML are registered under the plan's id. Failures during link
 * registration are logged as warnings and never fail or undo the save. hasDateCriteria reads the
 * plan's availability rules and their criteria to report whether any date-range rule exists.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.content.LessonPlan;
import blackboard.data.content.LessonPlanComponent;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbLoader;
import blackboard.persist.content.avlrule.AvailabilityRuleDbLoader;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.coursecontent.LessonPlanManager;
import blackboard.platform.log.LogServiceFactory;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class LessonPlanManagerImpl implements LessonPlanManager
{
  public LessonPlanManagerImpl()
  {
    // default
  }

  /**
   * @see blackboard.platform.coursecontent.LessonPlanManager#getContentById(Id)
   */
  @Override
  public LessonPlan getContentById(Id contentId) throws PersistenceException
  {
    // The loaded content is cast to LessonPlan, so an id that names some other kind of content
    // ends in a ClassCastException rather than a null.
    ContentDbLoader loaderContent = ContentDbLoader.Default.getInstance();
    LessonPlan content = (LessonPlan) loaderContent.loadById(contentId);
    return content;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void persistContent(LessonPlan content) throws PersistenceException,
                                                    ValidationException
  {
    //get the list of existing embedded resource links and unregister
    unregisterResourceLinks(content);

    //persist the lesson plan
    ContentDbPersister contentPersister = ContentDbPersister.Default.getInstance();
    // Unregistering happens before this call and registering after it, so links for the old text
    // are cleared first and the new set is registered only once the plan is stored.
    contentPersister.persist(content);

    // Register embedded resource links for use in content export.
    // this is registered only for the lesson plan components
    registerResourceLinksForComponents(content);

  }

  /**
   * Unregister the previous resource links.
   * 
   * @param lessonPlan
   */
  private void unregisterResourceLinks(LessonPlan lessonPlan)
  {
    if (PersistUtil.willRequireInsert(lessonPlan.getId()))
    {
      //if we need to insert then we don't need to unregister anything it is a new item.
      return;
    }

    // this will unregister all links
    ContentSystemServiceExFactory.getInstance()
        .getResourceLinkManager()
        .unregisterResourceLinks(lessonPlan.getCourseId(), lessonPlan.getId());

  }

  /**
   * Register the embedded resource links for all of the lesson plan components.
   * 
   * @param lessonPlan
   */
  
  private void registerResourceLinksForComponents(LessonPlan lessonPlan)
  {
    // Any exception here is logged and swallowed, so persistContent still returns normally even
    // though the plan is already saved without its link registrations.
    try
    {
      final List<LessonPlanComponent> lessonPlanComponents = lessonPlan.getComponents();

      // CollectionUtils.isEmpty treats a null component list the same as an empty one, so a plan
      // without components registers nothing.
      if (CollectionUtils.isEmpty(lessonPlanComponents))
      {
        return;
      }
      
      for (LessonPlanComponent lessonPlanComponent : lessonPlanComponents)
      {
        // The helper has its own try block, so a failing component is logged and the loop goes on
        // to the next one.
        resourceLinkForLessonPlanComponent(lessonPlan, lessonPlanComponent);
      }

    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logWarning(
        "Failed to add resource links for lesson plan components",
        e);
    }
  }
  /**
   * 
   * Adds embedded resources
   * @param lessonPlan
   * @param lessonPlanComponent
   */
  private void resourceLinkForLessonPlanComponent(LessonPlan lessonPlan, LessonPlanComponent lessonPlanComponent)
  {
    
      // Only components flagged as having embedded links are scanned. Their value is wrapped as
      // HTML text, and the links are registered under the lesson plan's id, not the component's.
      if(lessonPlanComponent.hasEmbeddedLinks())
      {
      try
      {
        FormattedText vtbeText = new FormattedText(lessonPlanComponent.getValue(), FormattedText.Type.HTML);
        
      ContentSystemServiceExFactory.getInstance().getResourceLinkManager()
                                                 .registerEmbeddedResourceLinks(lessonPlan.getCourseId(),
                                                                                lessonPlan.getId(),
                                                                                vtbeText);
      }
      catch(Exception e)
      {
        LogServiceFactory.getInstance().logWarning(
          "Failed to add resource links for lesson plan component",
          e);
      }
      }
    
    
  }
  /* @see blackboard.platform.coursecontent.LessonPlanManager#deleteContentById(blackboard.persist.Id) */

  @Override
  public void deleteContentById(Id contentId) throws KeyNotFoundException, PersistenceException
  {
    ContentDbPersister.Default.getInstance().deleteById(contentId);

  }

  /**
   * @see blackboard.platform.coursecontent.LessonPlanManager#hasDateCriteria(blackboard.persist.Id)
   */
  @Override
  public boolean hasDateCriteria(Id contentId)
  {
    // The flag starts false and is only ever set to true. The scan over every rule and criterion
    // runs to the end even after a date-range criterion is found.
    boolean hasDateCriteria = false;
    try
    {

      List<AvailabilityRule> llRules = AvailabilityRuleDbLoader.Default.getInstance().loadByContentId(
          contentId);
      if (!llRules.isEmpty())
      {
        for (Iterator<AvailabilityRule> iterRules = llRules.iterator(); iterRules.hasNext();)
        {
          AvailabilityRule rule = iterRules.next();
          List<AvailabilityCriteria> llCriteria = AvailabilityCriteriaDbLoader.Default.getInstance().loadByRuleId(
              rule.getId());
          for (Iterator<AvailabilityCriteria> iterCriteria = llCriteria.iterator(); iterCriteria.hasNext();)
          {
            AvailabilityCriteria criteria = iterCriteria.next();
            if (criteria.getRuleType() == AvailabilityCriteria.RuleType.DATE_RANGE)
            {
              hasDateCriteria = true;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // The method declares no checked exceptions, so loader failures leave it wrapped in a
      // RuntimeException.
      throw new RuntimeException(e);
    }
    return hasDateCriteria;
  }
}
