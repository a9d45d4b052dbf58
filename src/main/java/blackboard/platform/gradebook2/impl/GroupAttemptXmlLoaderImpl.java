/*
 * Builds GroupAttempt objects from an XML stream. The public loadList parses the stream into a
 * DOM, the private loadList walks the GROUPATTEMPTS root, and load turns each GROUPATTEMPT element
 * into one object. Field values come from XmlUtil helpers, and ids are resolved through the
 * inherited loadId and the container held by the inherited _pm. Any exception raised while parsing
 * or building leaves the public method as a PersistenceException, including the
 * IllegalArgumentException for a wrongly named element, so one bad attempt fails the whole list.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.base.FormattedText;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradebookUtils;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.integration.GroupAttemptXmlLoader;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GroupAttemptXmlLoaderImpl extends  BaseXmlLoader
                                       implements GroupAttemptXmlLoader,
                                                  GroupAttemptXmlDef
{
  @Override
  public List<GroupAttempt> loadList(InputStream inStream) throws PersistenceException
  {
    try
    {
      return loadList(XmlUtil.createDocFromInputStream(inStream).getDocumentElement());
    }
    catch (Exception e)
    {
      throw new PersistenceException("Unable to parse provided InputStream.", e);
    }
  }


  private List<GroupAttempt> loadList(Element rootElement) throws PersistenceException
  {
    if (!rootElement.getNodeName().equals(STR_XML_GROUPATTEMPTS))
    {
      throw new IllegalArgumentException();
    }
    List<GroupAttempt> list = new ArrayList<GroupAttempt>();

    // get all children
    NodeList childList = rootElement.getChildNodes();
    for (int nLoop = 0; nLoop < childList.getLength(); nLoop++)
    {
      // if it is an element, add to list
      Node childNode = childList.item(nLoop);
      // Text and comment nodes between attempts are skipped; every element child must be a
      // GROUPATTEMPT, or load throws and no list is returned.
      if (childNode instanceof Element)
      {
        list.add(load((Element)childNode));
      }
    }

    return list;
  }


  /**
   * Reads each field from a child element of the attempt. The score text goes to Float.parseFloat,
   * so non-numeric text such as A- throws NumberFormatException. The status text is upper-cased
   * before lookup, so abc and ABC resolve the same way.
   */
  public GroupAttempt load(Element rootElement)
      throws IllegalArgumentException, PersistenceException
  {
    if (!rootElement.getNodeName().equals(STR_XML_GROUPATTEMPT))
    {
      throw new IllegalArgumentException();
    }
    GroupAttempt obj = new GroupAttempt();

    //get the group attempt id
    obj.setId(loadId(obj.getDataType(), rootElement));

    //get score
    obj.setScore(Float.parseFloat(XmlUtil.getValueElementValue(rootElement, STR_XML_SCORE)));

    //get grade
    obj.setGrade(XmlUtil.getValueElementValue(rootElement, STR_XML_GRADE));

    //get date created
    obj.setCreationDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(rootElement, STR_XML_DATEADDED)));

    //get date attempted
    obj.setAttemptedDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(rootElement, STR_XML_DATEATTEMPTED)));
    // The first- and last-graded dates are read from element names written here as literals rather
    // than as GroupAttemptXmlDef constants.
    obj.setAttemptFirstGradedDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(rootElement, "DATEFIRSTGRADEDED")));
    obj.setAttemptLastGradedDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(rootElement, "DATELASTGRADED")));
    
   
    //get student comments
    obj.setStudentComments(XmlUtil.getElementValue(rootElement, STR_XML_STUDENTCOMMENTS));

    //get comment public status
    obj.setPublicFeedbackToUser(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, STR_XML_COMMENT_IS_PUBLIC), obj.isPublicFeedbackToUser()));

    //get status
    String status = XmlUtil.getValueElementValue(rootElement, STR_XML_STATUS).toUpperCase();
    obj.setStatus(AttemptStatus.valueByXmlName(status));

    //get group assignment id
    String strGroupContentId = XmlUtil.getValueElementValue(rootElement, STR_XML_GROUP_ASSIGNMENT_ID);
    obj.setGroupAssignmentId(XmlUtil.parseId(_pm.getContainer(), GroupAssignment.DATA_TYPE, strGroupContentId));

    //get assessment attempt id (none if id is empty)
    String strAssessmentAttemptId = XmlUtil.getValueElementValue(rootElement, STR_XML_ASSESSMENT_ATTEMPT_ID);
    // An absent or empty ASSESSMENTATTEMPTID leaves the assessment attempt id unset, and its data
    // type comes from the gradebook utilities factory rather than a fixed constant.
    if (StringUtil.notEmpty(strAssessmentAttemptId))
    {
      obj.setAssessmentAttemptId(
        XmlUtil.parseId(_pm.getContainer(),
                        GradebookUtils.Factory.getInstance().getDataTypeOfResultObject(),
                        strAssessmentAttemptId));
    }

    //get student submission
    Element bodyElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_STUDENTSUBMISSION, false);
    // The submission element is optional; when present, its TEXT child becomes the body and its
    // TYPE child is mapped to a text type.
    if (bodyElement != null)
    {
      obj.setStudentSubmission(
        new FormattedText(XmlUtil.getElementValue(bodyElement, STR_XML_TEXT),
                          FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(bodyElement, STR_XML_TYPE))));
    }

    //get instructor comments
    Element feedbackToUserElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_INSTRUCTORCOMMENTS, false);
    if (feedbackToUserElement != null)
    {
      String feedbackToUser = XmlUtil.getElementValue(feedbackToUserElement);
      FormattedText ft = null;
      // Two layouts are accepted: non-empty text held directly by the element is taken as HTML;
      // otherwise the text and type come from TEXT and TYPE children, as for the submission.
      if (StringUtil.notEmpty(feedbackToUser))
      {
        ft = new FormattedText(feedbackToUser, FormattedText.Type.HTML);
      }
      else
      {
        ft = new FormattedText(XmlUtil.getElementValue(feedbackToUserElement, STR_XML_TEXT),
                               FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(feedbackToUserElement, STR_XML_TYPE)));
      }
      obj.setFeedBackToUser(ft);
    }


    //get instructor/grader notes
    Element instructorNotesElement = XmlUtil.getFirstNamedElement(rootElement, STR_XML_INSTRUCTORNOTES, false);
    if (instructorNotesElement != null)
    {
      String instructorNotes = XmlUtil.getElementValue(instructorNotesElement);
      FormattedText ft = null;
      // Instructor notes accept the same two layouts as the instructor comments above.
      if (StringUtil.notEmpty(instructorNotes))
      {
        ft = new FormattedText(instructorNotes, FormattedText.Type.HTML);
      }
      else
      {
        ft = new FormattedText(XmlUtil.getElementValue(instructorNotesElement, STR_XML_TEXT),
                               FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(instructorNotesElement, STR_XML_TYPE)));
      }
      obj.setInstructorNotes(ft);
    }

    return obj;
  }
}
