/*
 * Turns an availability-rule XML tree into an AvailabilityRule with its criteria, reading the
 * layout that AvailabilityRuleXmlPersisterImpl writes. load(InputStream) parses the stream and
 * hands the root element to load(Element), which fills the rule's own fields and then calls
 * loadCriteria. loadCriteria walks the children of CRITERIA_LIST and builds one criterion per
 * recognised element. For an ACL criterion it calls loadPredicates for the user and group
 * predicates. Ids are read before dependent objects are built, because criteria and predicates
 * copy their parent's id.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.Content;
import blackboard.data.content.avlrule.ACLCriteria;
import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.data.content.avlrule.ContentReviewedCriteria;
import blackboard.data.content.avlrule.DateRangeCriteria;
import blackboard.data.content.avlrule.GradeCompletedCriteria;
import blackboard.data.content.avlrule.GradeRangeCriteria;
import blackboard.data.course.Group;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.AvailabilityRuleXmlLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Availability rule Xml Loader Implementation
 */
public class AvailabilityRuleXmlLoaderImpl extends BaseXmlLoader implements AvailabilityRuleXmlLoader,
    AvailabilityRuleXmlDef
{
  /**
   * @see blackboard.persist.content.avlrule.AvailabilityRuleXmlLoader#load(org.w3c.dom.Element)
   */
  @Override
  public AvailabilityRule load(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    AvailabilityRule obj;

    // Only a root named exactly RULE is accepted; any other root fails before any object is built.
    if(!rootElement.getNodeName().equals("RULE"))
    {
      throw new IllegalArgumentException();
    }

    obj = new AvailabilityRule();

    // The rule id must be set here, before loadCriteria, because each criterion copies ar.getId()
    // as its rule id.
    obj.setId(loadId(obj.getDataType(), rootElement));

    obj.setTitle(XmlUtil.getValueElementValue(rootElement, "TITLE"));

    String contentId = XmlUtil.getValueElementValue(rootElement, "CONTENT_ID");
    // The raw CONTENT_ID text is resolved against the persistence manager's container as a Content
    // id.
    obj.setContentId(XmlUtil.parseId(_pm.getContainer(), Content.DATA_TYPE, contentId));

    String ruleType = XmlUtil.getValueElementValue(rootElement, "RULE_TYPE");
    // Only a value equal to SYSTEM's external string gives SYSTEM; any other value, including a
    // missing RULE_TYPE, falls back to USER.
    obj.setType(AvailabilityRule.Type.SYSTEM.toExternalString().equals(ruleType) ? AvailabilityRule.Type.SYSTEM
        : AvailabilityRule.Type.USER);

    loadCriteria(rootElement, obj);

    return obj;
  }

  /**
   * @see blackboard.persist.content.avlrule.AvailabilityRuleXmlLoader#load(java.io.InputStream)
   */
  @Override
  public AvailabilityRule load(InputStream is) throws IllegalArgumentException, PersistenceException
  {
    try
    {
      // Parsing and loading share one try block, so errors from either step reach the same
      // handler.
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement());
    }
    catch(Exception e)
    {
      // Every exception is wrapped here, including the IllegalArgumentException for a wrong root,
      // so callers of this overload only ever see a PersistenceException carrying the common
      // bundle's parse-error message.
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      throw new PersistenceException(bundle.getString("common.error.parse.input.stream"), e);
    }
  }

  /**
   * load availability criteria
   */
  private void loadCriteria(Element rootElement, AvailabilityRule ar) throws PersistenceException
  {
    AvailabilityCriteria crit;
    Element critListElement;
    Element critElement;
    NodeList childList;
    Node childNode;

    // The criteria list is replaced with a new empty list first, so a rule with no CRITERIA_LIST
    // element still ends up with an empty, non-null list.
    ar.setAvailabilityCriteria(new ArrayList<AvailabilityCriteria>());
    critListElement = XmlUtil.getFirstNamedElement(rootElement, "CRITERIA_LIST", false);
    if(critListElement != null)
    {
      childList = critListElement.getChildNodes();
      for(int nLoop = 0; nLoop < childList.getLength(); nLoop++)
      {
        childNode = childList.item(nLoop);
        crit = null;

        // Text nodes, such as whitespace between elements, are skipped. Element children with
        // names not matched below leave crit null and are dropped, which includes the USERS and
        // GROUPS siblings that belong to ACL criteria.
        if(childNode instanceof Element)
        {
          critElement = (Element) childNode;

          if(childNode.getNodeName().equals("ACL_CRITERIA"))
          {
            ACLCriteria aclCrit = new ACLCriteria();
            // The criterion id is set before loadPredicates runs, because each predicate copies
            // aclCrit.getId() as its criteria id.
            aclCrit.setId(loadId(aclCrit.getDataType(), critElement));
            // Predicates are looked up under the CRITERIA_LIST element, not under ACL_CRITERIA,
            // because the persister writes USERS and GROUPS as siblings of the ACL_CRITERIA
            // element.
            loadPredicates(aclCrit, critListElement);

            crit = aclCrit;
          }
          else if(childNode.getNodeName().equals("DATE_RANGE_CRITERIA"))
          {
            DateRangeCriteria drCrit = new DateRangeCriteria();
            drCrit.setId(loadId(drCrit.getDataType(), critElement));
            drCrit.setStartDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(critElement, "START_DATE"), null));
            drCrit.setEndDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(critElement, "END_DATE"), null));

            crit = drCrit;
          }
          else if(childNode.getNodeName().equals("CONTENT_REVIEWED_CRITERIA"))
          {
            ContentReviewedCriteria crCrit = new ContentReviewedCriteria();
            crCrit.setId(loadId(crCrit.getDataType(), critElement));

            String contentId = XmlUtil.getValueElementValue(critElement, "REVIEWED_CONTENT_ID");
            crCrit.setReviewedContentId(XmlUtil.parseId(_pm.getContainer(), Content.DATA_TYPE, contentId));

            crit = crCrit;
          }
          else if(childNode.getNodeName().equals("GRADE_COMPLETED_CRITERIA"))
          {
            GradeCompletedCriteria gcCrit = new GradeCompletedCriteria();
            gcCrit.setId(loadId(gcCrit.getDataType(), critElement));

            String odId = XmlUtil.getValueElementValue(critElement, "OUTCOME_DEFINITION_ID");
            gcCrit.setOutcomeDefinitionId(XmlUtil.parseId(_pm.getContainer(), OutcomeDefinition.DATA_TYPE, odId));

            crit = gcCrit;
          }
          else if(childNode.getNodeName().equals("GRADE_RANGE_CRITERIA")
              || childNode.getNodeName().equals("GRADE_RANGE_PERCENT_CRITERIA"))
          {
            GradeRangeCriteria grCrit = new GradeRangeCriteria();

            // Both element names build the same class; only the percent name sets the percent
            // flag, mirroring the persister's choice of element name by rule type.
            if(childNode.getNodeName().equals("GRADE_RANGE_PERCENT_CRITERIA"))
            {
              grCrit.setPercentRange(true);
            }

            grCrit.setId(loadId(grCrit.getDataType(), critElement));

            String odId = XmlUtil.getValueElementValue(critElement, "OUTCOME_DEFINITION_ID");

            grCrit.setOutcomeDefinitionId(XmlUtil.parseId(_pm.getContainer(), OutcomeDefinition.DATA_TYPE, odId));

            // max score
            String strMaxScore = XmlUtil.getValueElementValue(critElement, "MAX_SCORE");
            // A missing or empty MAX_SCORE leaves the maximum unset, and the same holds for
            // MIN_SCORE below.
            if(StringUtil.notEmpty(strMaxScore))
            {
              try
              {
                float maxScore = Float.parseFloat(strMaxScore);
                grCrit.setMaxScore(new Float(maxScore));
              }
              catch(NumberFormatException e)
              {
                // A value that is not a float, such as "abc", is logged and skipped, so the
                // criterion keeps whatever maximum it had. A value such as "72.5" becomes 72.5f.
                LogServiceFactory.getInstance().logWarning(
                    "The max score in the MAX_SCORE element is incorrect, the wrong value is " + strMaxScore);
              }
            }
            // min score
            String strMinScore = XmlUtil.getValueElementValue(critElement, "MIN_SCORE");
            if(StringUtil.notEmpty(strMinScore))
            {
              try
              {
                float minScore = Float.parseFloat(strMinScore);
                grCrit.setMinScore(new Float(minScore));
              }
              catch(NumberFormatException e)
              {
                LogServiceFactory.getInstance().logWarning(
                    "The max score in the MIN_SCORE element is incorrect, the wrong value is " + strMinScore);
              }
            }
            crit = grCrit;
          }

          // Steps shared by all criterion types run only when one of the branches above built an
          // object.
          if(crit != null)
          {
            // A missing or unparseable NEGATED value defaults to false.
            crit.setNegated(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(critElement, "NEGATED"), false));
            // Links the criterion to the rule whose id was loaded in load(Element).
            crit.setRuleId(ar.getId());
            ar.getAvailabilityCriteria().add(crit);
          }
        }
      }
    }
  }

  /**
   * load ACL predicates
   */
  private void loadPredicates(ACLCriteria aclCrit, Element critListElement) throws PersistenceException
  {
    ACLUserPredicate userPred;
    ACLGroupPredicate groupPred;
    Element usersElement;
    Element groupsElement;
    Element predElement;
    NodeList userIdList;
    NodeList groupIdList;
    Node predNode;

    aclCrit.setGroupPredicates(new ArrayList<ACLGroupPredicate>());
    aclCrit.setUserPredicates(new ArrayList<ACLUserPredicate>());

    // Group predicates come from the GROUP_ID children of GROUPS. Other child elements and text
    // nodes are ignored.
    groupsElement = XmlUtil.getFirstNamedElement(critListElement, "GROUPS");
    if(groupsElement != null)
    {
      groupIdList = groupsElement.getChildNodes();
      for(int pLoop = 0; pLoop < groupIdList.getLength(); pLoop++)
      {
        predNode = groupIdList.item(pLoop);

        if(predNode instanceof Element)
        {
          predElement = (Element) predNode;
          if(predElement.getNodeName().equals("GROUP_ID"))
          {
            groupPred = new ACLGroupPredicate();

            String groupId = predElement.getAttribute("value");

            // A null attribute value is replaced by an empty string before it is parsed as a Group
            // id.
            if(groupId == null)
            {
              groupId = "";
            }
            groupPred.setGroupId(XmlUtil.parseId(_pm.getContainer(), Group.DATA_TYPE, groupId));
            // Relies on the ACL criterion's id having been set before this method was called.
            groupPred.setCriteriaId(aclCrit.getId());
            aclCrit.getGroupPredicates().add(groupPred);
          }
        }
      }
    }

    // User predicates are read the same way as group predicates, from the USER_ID children of
    // USERS.
    usersElement = XmlUtil.getFirstNamedElement(critListElement, "USERS");
    if(usersElement != null)
    {
      userIdList = usersElement.getChildNodes();
      for(int pLoop = 0; pLoop < userIdList.getLength(); pLoop++)
      {
        predNode = userIdList.item(pLoop);

        if(predNode instanceof Element)
        {
          predElement = (Element) predNode;
          if(predElement.getNodeName().equals("USER_ID"))
          {
            userPred = new ACLUserPredicate();
            String userId = predElement.getAttribute("value");
            if(userId == null)
            {
              userId = "";
            }

            userPred.setUserId(XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, userId));
            userPred.setCriteriaId(aclCrit.getId());
            aclCrit.getUserPredicates().add(userPred);
          }
        }
      }
    }
  }
}
