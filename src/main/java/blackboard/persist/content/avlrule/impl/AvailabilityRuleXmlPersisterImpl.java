/*
 * Writes an AvailabilityRule and its criteria as an XML element tree in the layout
 * AvailabilityRuleXmlLoaderImpl reads back. persist builds the RULE element with the rule's own
 * fields, then persistCriteriaList adds a CRITERIA_LIST and calls persistCriteria for each
 * criterion. persistCriteria picks a writer by the criterion's runtime class and then appends
 * NEGATED. Each mapped id goes through persistMappedId, and its result is stored back on the data
 * object, so persisting changes the object passed in.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.ACLCriteria;
import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.data.content.avlrule.ContentReviewedCriteria;
import blackboard.data.content.avlrule.DateRangeCriteria;
import blackboard.data.content.avlrule.GradeCompletedCriteria;
import blackboard.data.content.avlrule.GradeRangeCriteria;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.AvailabilityRuleXmlPersister;
import blackboard.persist.impl.BaseXmlPersister;
import blackboard.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The AvailabilityRule Xml Persister.
 * 
 */

public class AvailabilityRuleXmlPersisterImpl extends BaseXmlPersister implements AvailabilityRuleXmlPersister,
    AvailabilityRuleXmlDef
{
  /**
   * @see blackboard.persist.content.avlrule.AvailabilityRuleXmlPersister#persist(blackboard.data.content.avlrule.AvailabilityRule,
   *      org.w3c.dom.Document)
   */
  @Override
  public Element persist(AvailabilityRule obj, Document doc) throws PersistenceException
  {
    // The root is created in doc, and the caller is responsible for attaching the returned
    // element.
    Element rootElement = XmlUtil.buildElement(doc, "RULE", null);
    persistId(obj, rootElement);

    XmlUtil.buildChildValueElement(doc, rootElement, "TITLE", obj.getTitle());
    XmlUtil.buildChildValueElement(doc, rootElement, "RULE_TYPE", obj.getType().toExternalString());

    Element cntIdElement = XmlUtil.buildChildElement(doc, rootElement, "CONTENT_ID", null);
    // The content id is written as the value attribute of CONTENT_ID, and the id returned by
    // persistMappedId replaces the rule's content id.
    obj.setContentId(persistMappedId(obj.getContentId(), cntIdElement, "value"));

    persistCriteriaList(doc, rootElement, obj);

    return rootElement;
  }

  /**
   * Persist the criteria list in its current order.
   */
  private void persistCriteriaList(Document doc, Element rootElement, AvailabilityRule ar) throws PersistenceException
  {
    Element criteriaListElement = XmlUtil.buildChildElement(doc, rootElement, "CRITERIA_LIST", null);

    AvailabilityCriteria obj = null;
    List<AvailabilityCriteria> list = ar.getAvailabilityCriteria();
    // Criteria are written in list order, so loading the output rebuilds the list in the same
    // order.
    for(int i = 0; i < list.size(); i++)
    {
      obj = list.get(i);
      persistCriteria(doc, criteriaListElement, obj);
    }
  }

  /**
   * Persist a single criteria according to its type, then add its negated flag
   */
  private void persistCriteria(Document doc, Element criteriaListElement, AvailabilityCriteria ac)
      throws PersistenceException
  {
    Element critElement = null;

    // A criterion matching none of these five classes leaves critElement null, so it produces no
    // element and no NEGATED child.
    if(ac instanceof ACLCriteria)
    {
      critElement = persistACLCriteria(doc, criteriaListElement, (ACLCriteria) ac);
    }
    else if(ac instanceof ContentReviewedCriteria)
    {
      critElement = persistContentReviewedCriteria(doc, criteriaListElement, (ContentReviewedCriteria) ac);
    }
    else if(ac instanceof DateRangeCriteria)
    {
      critElement = persistDateRangeCriteria(doc, criteriaListElement, (DateRangeCriteria) ac);
    }
    else if(ac instanceof GradeRangeCriteria)
    {
      critElement = persistGradeRangeCriteria(doc, criteriaListElement, (GradeRangeCriteria) ac);
    }
    else if(ac instanceof GradeCompletedCriteria)
    {
      critElement = persistGradeCompletedCriteria(doc, criteriaListElement, (GradeCompletedCriteria) ac);
    }

    // NEGATED is added after the type-specific children, as the last child of the criterion
    // element.
    if(null != critElement)
      XmlUtil.buildChildValueElement(doc, critElement, "NEGATED", String.valueOf(ac.getNegated()));
  }

  /**
   * Persist a ACL criteria
   */
  private Element persistACLCriteria(Document doc, Element criteriaListElement, ACLCriteria ac)
      throws PersistenceException
  {
    Element critElement = null, usersElement, groupsElement, userElement, groupElement;

    critElement = XmlUtil.buildChildElement(doc, criteriaListElement, "ACL_CRITERIA", null);

    persistId(ac, critElement);

    // USERS and GROUPS are built under the criteria list, next to ACL_CRITERIA rather than inside
    // it, and the loader reads them from that same position. Both are written even when there are
    // no predicates.
    usersElement = XmlUtil.buildChildElement(doc, criteriaListElement, "USERS", null);
    Iterator<ACLUserPredicate> userPredsItr = ac.getUserPredicates().iterator();
    while(userPredsItr.hasNext())
    {
      ACLUserPredicate pred = userPredsItr.next();
      userElement = XmlUtil.buildChildElement(doc, usersElement, "USER_ID", null);
      // The returned id replaces the predicate's user id, and the group id below is handled the
      // same way.
      pred.setUserId(persistMappedId(pred.getUserId(), userElement, "value"));
    }

    groupsElement = XmlUtil.buildChildElement(doc, criteriaListElement, "GROUPS", null);
    Iterator<ACLGroupPredicate> groupPredsItr = ac.getGroupPredicates().iterator();
    while(groupPredsItr.hasNext())
    {
      ACLGroupPredicate pred = groupPredsItr.next();
      groupElement = XmlUtil.buildChildElement(doc, groupsElement, "GROUP_ID", null);
      pred.setGroupId(persistMappedId(pred.getGroupId(), groupElement, "value"));
    }

    return critElement;
  }

  /**
   * Persist a content reviewed criteria
   */
  private Element persistContentReviewedCriteria(Document doc, Element criteriaListElement, ContentReviewedCriteria ac)
      throws PersistenceException
  {
    Element critElement = null, cntIdElement;

    critElement = XmlUtil.buildChildElement(doc, criteriaListElement, "CONTENT_REVIEWED_CRITERIA", null);

    persistId(ac, critElement);

    cntIdElement = XmlUtil.buildChildElement(doc, critElement, "REVIEWED_CONTENT_ID", null);

    ac.setReviewedContentId(persistMappedId(ac.getReviewedContentId(), cntIdElement, "value"));

    return critElement;
  }

  /**
   * Persist a date range criteria
   */
  private Element persistDateRangeCriteria(Document doc, Element criteriaListElement, DateRangeCriteria ac)
      throws PersistenceException
  {
    Element critElement = null;

    critElement = XmlUtil.buildChildElement(doc, criteriaListElement, "DATE_RANGE_CRITERIA", null);

    persistId(ac, critElement);

    XmlUtil.buildChildValueElement(doc, critElement, "START_DATE", XmlUtil.formatDate(ac.getStartDate()));
    XmlUtil.buildChildValueElement(doc, critElement, "END_DATE", XmlUtil.formatDate(ac.getEndDate()));

    return critElement;
  }

  /**
   * Persist a grade completed criteria
   */
  private Element persistGradeCompletedCriteria(Document doc, Element criteriaListElement, GradeCompletedCriteria ac)
      throws PersistenceException
  {
    Element critElement = null, odIdElement;

    critElement = XmlUtil.buildChildElement(doc, criteriaListElement, "GRADE_COMPLETED_CRITERIA", null);

    persistId(ac, critElement);

    odIdElement = XmlUtil.buildChildElement(doc, critElement, "OUTCOME_DEFINITION_ID", null);

    ac.setOutcomeDefinitionId(persistMappedId(ac.getOutcomeDefinitionId(), odIdElement, "value"));

    return critElement;
  }

  /**
   * Persist a grade range criteria
   */
  private Element persistGradeRangeCriteria(Document doc, Element criteriaListElement, GradeRangeCriteria ac)
      throws PersistenceException
  {
    Element critElement = null, odIdElement;
    String nodeName = "GRADE_RANGE_CRITERIA";

    // The element name records the percent form. The loader turns GRADE_RANGE_PERCENT_CRITERIA
    // back into a percent range.
    if(ac.getRuleType().equals(AvailabilityCriteria.RuleType.GRADE_RANGE_PERCENT))
    {
      nodeName = "GRADE_RANGE_PERCENT_CRITERIA";
    }

    critElement = XmlUtil.buildChildElement(doc, criteriaListElement, nodeName, null);

    persistId(ac, critElement);

    odIdElement = XmlUtil.buildChildElement(doc, critElement, "OUTCOME_DEFINITION_ID", null);

    ac.setOutcomeDefinitionId(persistMappedId(ac.getOutcomeDefinitionId(), odIdElement, "value"));

    // Persist max score.
    if(ac.getMaxScore() != null)
    {
      // Float.toString gives text that Float.parseFloat reads back to the same value, for example
      // 72.5f written as "72.5".
      XmlUtil.buildChildValueElement(doc, critElement, "MAX_SCORE", Float.toString(ac.getMaxScore().floatValue()));
    }

    // Persist min score.
    if(ac.getMinScore() != null)
    {
      XmlUtil.buildChildValueElement(doc, critElement, "MIN_SCORE", Float.toString(ac.getMinScore().floatValue()));
    }

    return critElement;
  }

}
