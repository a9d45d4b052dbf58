/*
 * Reads a gradebook XML document into an in-memory Gradebook, building one domain object per
 * element and adding each one to that Gradebook. The public load parses the stream and then walks
 * the root's sections in a fixed order: categories, scales, performance codes, grading periods,
 * student info layouts, gradable items with their nested data, formulae, custom views, settings,
 * the color scheme, and last hidden users and grade history. Per-student data such as grades,
 * attempts, group attempts, delegated graders, hidden users and history is read only when
 * includeUserData is true. The legacyGradableItems list is state shared between methods: loadItem
 * fills it and loadGradebookSettings reads it, so settings must be loaded after every item. Ids
 * are parsed against the container held in _pm, each typed with the data type of the object it
 * points to.
 */
package blackboard.platform.gradebook2.integration;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.gradebook.impl.GradeBookSettings;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Container;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.RowVersion;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.gradebook2.ActivityCount;
import blackboard.platform.gradebook2.ActivityCountColumnDef;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptStagedGrading;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.BaseStagedGrading;
import blackboard.platform.gradebook2.CumulativeGradingFormula;
import blackboard.platform.gradebook2.DelegatedGrader;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradeRangeColor;
import blackboard.platform.gradebook2.GradebookCustomView;
import blackboard.platform.gradebook2.GradebookSettings;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradebookUtils;
import blackboard.platform.gradebook2.GradingPeriod;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GradingSchemaSymbol;
import blackboard.platform.gradebook2.GridColorScheme;
import blackboard.platform.gradebook2.GroupAttempt;
import blackboard.platform.gradebook2.GroupAttemptStagedGrading;
import blackboard.platform.gradebook2.ReconciliationMode;
import blackboard.platform.gradebook2.ShowStagedFeedbackMode;
import blackboard.platform.gradebook2.impl.FullAttempt;
import blackboard.platform.gradebook2.performancecode.PerformanceCode;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GradebookXmlLoader extends BaseXmlLoader implements GradebookXmlDef
{
  /**
   * Matches an id string made of an underscore, digits, an underscore and digits, such as "_12_1";
   * "12_1" and "_12_1x" do not match. Alias entries in formulas and custom views must match it
   * before their id is parsed.
   */
  private static final Pattern EXTERNAL_ID_PATTERN = Pattern.compile("^_\\d+_\\d+$");
  /**
   * Used by loadItem only when the MULTIPLEATTEMPTS value is empty, so an item with no attempts
   * setting is given a maximum of 1 attempt.
   */
  private static final int DEFAULT_MAX_ATTEMPTS = 1;
  /**
   * Holds the items whose SHOW_STATS_TO_STUDENT value was blank, collected by loadItem during the
   * item loop. loadGradebookSettings later sets their stats flag from the course-wide
   * DISPLAYAVERAGES value, which is why settings are read after the items in load.
   */
  private final List<GradableItem> legacyGradableItems = new ArrayList<GradableItem>();

  /**
   * Builds a DOM from the stream and hands its root to the element overload. Every exception
   * raised during parsing or loading is caught here and rethrown wrapped in a
   * PersistenceException. That includes the IllegalArgumentException for a wrong element name or
   * an unknown enum constant, and the NumberFormatException from a malformed number, so callers
   * see a single failure type.
   */
  public Gradebook load(InputStream is, boolean includeUserData) throws IllegalArgumentException, PersistenceException
  {
    try
    {
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement(), includeUserData);
    }
    catch(Exception ex)
    {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Requires the root element to be named GRADEBOOK and throws IllegalArgumentException otherwise.
   * The order of the section blocks matters. Items must be added before settings, which searches
   * them for a TOTAL column and updates the legacy items. Each grade detail's id must also be
   * known before the attempts nested under it are added.
   */
  private Gradebook load(Element rootElement, boolean includeUserData) throws IllegalArgumentException, PersistenceException
  {
    if (!rootElement.getNodeName().equals(GRADEBOOK))
      throw new IllegalArgumentException();

    Gradebook gradebook = new Gradebook();

    // Categories and scales are used without a null check, unlike the optional sections that
    // follow, so a document is expected to contain both.
    Element categoriesElement = XmlUtil.getFirstNamedElement(rootElement, CATEGORIES, false);
    NodeList catNodeList = categoriesElement.getChildNodes();
    // Only element children named CATEGORY are loaded. Whitespace text nodes and elements with
    // other names are skipped, and every section loop in this method uses the same filter.
    for (int i = 0; i < catNodeList.getLength(); i++)
    {
      Node node = catNodeList.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(CATEGORY))
        gradebook.addType(loadGradebookType((Element)node));
    }

    Element scalesElement = XmlUtil.getFirstNamedElement(rootElement, SCALES, false);
    NodeList scaleNodeList = scalesElement.getChildNodes();
    for (int i = 0; i < scaleNodeList.getLength(); i++)
    {
      Node node = scaleNodeList.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(SCALE))
        gradebook.addGradingSchema(loadGradingSchema((Element)node));
    }

    // Any element child is taken here, whatever its name. loadPerformanceCode then rejects a child
    // not named PERFORMANCE_CODE with IllegalArgumentException, which ends the whole load.
    Element nodePerformanceCodes = XmlUtil.getFirstNamedElement(rootElement, PERFORMANCE_CODES, false);
    if(nodePerformanceCodes != null)
    {
      // Only element children are loaded. Whitespace text nodes between performance codes are
      // skipped.
      NodeList performanceCodeNodes = nodePerformanceCodes.getChildNodes();
      for(int i=0; performanceCodeNodes != null && i<performanceCodeNodes.getLength(); i++)
      {
        if (performanceCodeNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
          gradebook.addPerformanceCode(loadPerformanceCode((Element)performanceCodeNodes.item(i)));
      }
    }

    Element periodElement = XmlUtil.getFirstNamedElement(rootElement, GRADING_PERIODS, false);
    if (periodElement != null)
    {
      NodeList entryNodeList = periodElement.getChildNodes();
      for (int i = 0; i < entryNodeList.getLength(); i++)
      {
        Node node = entryNodeList.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(GRADING_PERIOD))
          gradebook.addGradingPeriod(loadGradingPeriod((Element)node));
      }
    }

    Element layoutElement = XmlUtil.getFirstNamedElement(rootElement, STUDENT_INFO_LAYOUTS, false);
    if (layoutElement != null)
    {
      NodeList entryNodeList = layoutElement.getChildNodes();
      for (int i = 0; i < entryNodeList.getLength(); i++)
      {
        Node node = entryNodeList.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(STUDENT_INFO_LAYOUT))
          gradebook.addStudentInfoLayout(loadStudentInfoLayout((Element)node));
      }
    }

    // Each OUTCOMEDEFINITION becomes a GradableItem. The item's activity count column definitions
    // are always read, while its per-student children are read only under includeUserData. The
    // item id captured here links every nested object back to its item.
    Element outcomeDefinitionsElement = XmlUtil.getFirstNamedElement(rootElement, OUTCOMEDEFINITIONS, false);
    NodeList odNodeList = outcomeDefinitionsElement.getChildNodes();
    for (int i = 0; i < odNodeList.getLength(); i++)
    {
      Node itemNode = odNodeList.item(i);
      if (itemNode.getNodeType() == Node.ELEMENT_NODE && itemNode.getNodeName().equals(OUTCOMEDEFINITION))
      {
        GradableItem item = loadItem((Element)itemNode);
        Id itemId = item.getId();
        gradebook.addGradableItem(item);

        // Column definitions are loaded whether or not includeUserData is set.
        Element activityCountColDefsElement = XmlUtil.getFirstNamedElement((Element)itemNode, ACTIVITY_COUNT_COL_DEFS, false);
        if(activityCountColDefsElement != null)
        {
          loadActivityCountColDefsElement(gradebook, activityCountColDefsElement, itemId);
        }

        if (includeUserData)
        {
          // Delegated grading data
          if(item.isDelegatedGrading())
          {
            // Graders are read only when the item itself is flagged for delegated grading. A
            // DELEGATED_GRADERS section under an item without that flag is ignored.
            Element delegatedGradersElement = XmlUtil.getFirstNamedElement((Element)itemNode, DELEGATED_GRADERS, false);
            if(null != delegatedGradersElement)
              loadDelegatedGradersElement(gradebook, item, delegatedGradersElement);
          }

          // Group attempts and their activity counts are attached to the item id directly, not to
          // any grade detail.
          Element groupAttemptsElement = XmlUtil.getFirstNamedElement((Element)itemNode, GROUPATTEMPTS, false);
          if(null != groupAttemptsElement)
          {
            loadGroupAttemptsElement(gradebook, groupAttemptsElement, itemId);
          }

          Element outcomesElement = XmlUtil.getFirstNamedElement((Element)itemNode, OUTCOMES, false);
          if (outcomesElement != null)
          {
            NodeList ocNodeList = outcomesElement.getChildNodes();
            for (int j = 0; j < ocNodeList.getLength(); j++)
            {
              Node gradeNode = ocNodeList.item(j);
              if (gradeNode.getNodeType() == Node.ELEMENT_NODE && gradeNode.getNodeName().equals(OUTCOME))
              {
                // Each OUTCOME becomes a GradeDetail tied to the current item. Its id then keys
                // the attempts nested inside it, both for the attempt's own grade id and for
                // gradebook.addAttempt.
                GradeDetail gd = loadGradeDetail((Element)gradeNode);
                gd.setGradableItemId(itemId);
                Id gradeId = gd.getId();
                gradebook.addGradeDetail(itemId, gd);
                Element attemptsElement = XmlUtil.getFirstNamedElement((Element)gradeNode, ATTEMPTS, false);
                if (attemptsElement != null)
                {
                  NodeList atNodeList = attemptsElement.getChildNodes();
                  for (int k = 0; k < atNodeList.getLength(); k++)
                  {
                    Node attemptNode = atNodeList.item(k);
                    if (attemptNode.getNodeType() == Node.ELEMENT_NODE && attemptNode.getNodeName().equals(ATTEMPT))
                    {
                      // loadAttempt already copies gd's id onto the attempt and adds the attempt's
                      // staged grading records straight into the gradebook. The grade id is set
                      // again just below from the same gd.
                      FullAttempt attempt = loadAttempt((Element)attemptNode, gd, gradebook);
                      attempt.setGradeId(gradeId);
                      gradebook.addAttempt(gradeId, attempt);

                      Element activityCountsElement = XmlUtil.getFirstNamedElement((Element)attemptNode, ACTIVITY_COUNTS, false);
                      if(activityCountsElement != null)
                      {
                        // The attempt id is retyped as AttemptDetail because
                        // loadActivityCountsElement chooses by data type, so these counts are
                        // recorded with setAttemptId rather than setGroupAttemptId.
                        Id attemptId = attempt.getId();
                        attemptId.setDataType(AttemptDetail.DATA_TYPE);
                        loadActivityCountsElement(gradebook, activityCountsElement, attemptId);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    // Formulae are optional and are read after the items whose ids they reference.
    Element formulaeElement = XmlUtil.getFirstNamedElement(rootElement, FORMULAE, false);
    if (formulaeElement != null)
    {
      NodeList entryNodeList = formulaeElement.getChildNodes();
      for (int i = 0; i < entryNodeList.getLength(); i++)
      {
        Node node = entryNodeList.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(FORMULA))
          gradebook.addFormula(loadFormula((Element)node));
      }
    }

    // Custom views are optional. Each one is decoded by loadCustomView, including its alias map.
    Element viewsElement = XmlUtil.getFirstNamedElement(rootElement, CUSTOM_VIEWS, false);
    if (viewsElement != null)
    {
      NodeList entryNodeList = viewsElement.getChildNodes();
      for (int i = 0; i < entryNodeList.getLength(); i++)
      {
        Node node = entryNodeList.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(CUSTOM_VIEW))
          gradebook.addView(loadCustomView((Element)node));
      }
    }

    // Settings come after the item loop. loadGradebookSettings takes the loaded items to pick a
    // default public column, and it sets the stats flag on the legacy items collected during that
    // loop.
    Element settingsElement = XmlUtil.getFirstNamedElement(rootElement, SETTINGS, false);
    if (settingsElement != null)
      gradebook.setGradebookSettings(loadGradebookSettings(gradebook.getGradableItems(), settingsElement));

    // The color scheme is optional. Without it, setColorScheme is never called and the gradebook
    // keeps its own scheme.
    Element colorSchemeElement = XmlUtil.getFirstNamedElement(rootElement, GRID_GRADE_COLOR_SCHEME, false);
    if (colorSchemeElement != null)
      gradebook.setColorScheme(loadGridColorScheme(colorSchemeElement));

    // Hidden users and grade history are per-student data, so both are skipped entirely when
    // includeUserData is false.
    if (includeUserData)
    {
      Element hiddenUsersElement = XmlUtil.getFirstNamedElement(rootElement, HIDDEN_COURSE_USERS, false);
      if (hiddenUsersElement != null)
      {
        NodeList entryNodeList = hiddenUsersElement.getChildNodes();
        for (int i = 0; i < entryNodeList.getLength(); i++)
        {
          Node node = entryNodeList.item(i);
          if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(COURSEMEMBERSHIPID))
            gradebook.addHiddenCourseUser(loadHiddenCourseUserId((Element)node));
        }
      }
      
      // Each GRADE_HISTORY_ENTRY child is decoded by loadGradeHistoryEntry and appended in
      // document order.
      Element historyLogElement = XmlUtil.getFirstNamedElement(rootElement, GRADE_HISTORY_ENTRIES, false);
      if (historyLogElement != null)
      {
        NodeList entryNodeList = historyLogElement.getChildNodes();
        for (int i = 0; i < entryNodeList.getLength(); i++)
        {
          Node node = entryNodeList.item(i);
          if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(GRADE_HISTORY_ENTRY))
            gradebook.addGradeHistoryEntry(loadGradeHistoryEntry((Element)node));
        }
      }
    }

    return gradebook;
  }

  /**
   * Loads every element child of a DELEGATED_GRADERS section and registers each grader under the
   * item's id. Children are not filtered by name here. loadDelegatedGrader throws
   * IllegalArgumentException for any child not named DELEGATED_GRADER.
   */
  private void loadDelegatedGradersElement(Gradebook gb, GradableItem item, Element delegatedGradersElement)
              throws PersistenceException
  {
    NodeList nodeList = delegatedGradersElement.getChildNodes();
    for(int j = 0; j < nodeList.getLength(); j++)
    {
      Node delegatedGraderElement = nodeList.item(j);
      if(delegatedGraderElement.getNodeType() == Node.ELEMENT_NODE)
      {
        DelegatedGrader dg = loadDelegatedGrader(item, (Element)delegatedGraderElement);
        gb.addDelegatedGrader(item.getId(), dg);
      }
    }
  }

  /**
   * Builds one DelegatedGrader from its fields and its nested user and group lists.
   * DG_RANDOM_COUNT goes through Integer.parseInt and DG_TYPE through the enum's valueOf. A
   * non-numeric count, or a type that is not an exact constant name, therefore throws and ends the
   * whole load.
   */
  private DelegatedGrader loadDelegatedGrader(GradableItem item, Element delegatedGraderElement)
              throws PersistenceException
  {
    if (!delegatedGraderElement.getNodeName().equals(DELEGATED_GRADER))
      throw new IllegalArgumentException("Expected delegatedGrader element but got "
                + delegatedGraderElement.getNodeName());

    DelegatedGrader obj = new DelegatedGrader();
    obj.setId(loadId(obj.getDataType(), delegatedGraderElement));

    // The gradable item id is first copied from the enclosing item. The id parsed from
    // DG_GRADABLE_ITEM_ID a few lines below then replaces it, so the element's own value is the
    // one kept.
    obj.setGradableItemId(item.getId());

    String canViewOthersStr = XmlUtil.getValueElementValue(delegatedGraderElement, DG_CAN_VIEW_OTHERS_IND);
    obj.setCanViewOthers(XmlUtil.parseBoolean(canViewOthersStr));

    String randomCountStr = XmlUtil.getValueElementValue(delegatedGraderElement, DG_RANDOM_COUNT);
    obj.setRandomCount(Integer.parseInt(randomCountStr));

    String typeStr = XmlUtil.getValueElementValue(delegatedGraderElement, DG_TYPE);
    obj.setType(DelegatedGrader.GraderType.valueOf(typeStr));

    String userIdStr = XmlUtil.getValueElementValue(delegatedGraderElement, DG_USERID);
    obj.setUserId(XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, userIdStr));

    String gradableItemIdStr = XmlUtil.getValueElementValue(delegatedGraderElement, DG_GRADABLE_ITEM_ID);
    obj.setGradableItemId(XmlUtil.parseId(_pm.getContainer(), GradableItem.DATA_TYPE, gradableItemIdStr));
    
    // The user and group lists are both optional. A grader with neither section gets no course
    // users or groups added.
    Element delegatedGraderUsersElement = XmlUtil.getFirstNamedElement(delegatedGraderElement, DELEGATED_GRADER_USERS, false);
    if(null != delegatedGraderUsersElement)
      loadDelegatedGraderUsersElement(obj, delegatedGraderUsersElement);

    Element delegatedGraderGroupsElement = XmlUtil.getFirstNamedElement(delegatedGraderElement, DELEGATED_GRADER_GROUPS, false);
    if(null != delegatedGraderGroupsElement)
      loadDelegatedGraderGroupsElement(obj, delegatedGraderGroupsElement);

    return obj;
  }

  /**
   * Adds each course membership id together with its fixed-user flag, parsed from
   * DELEGATED_GRADER_FIXED_USER_IND. Every element child is taken regardless of its name and is
   * validated in loadDelegatedGraderUser.
   */
  private void loadDelegatedGraderUsersElement(DelegatedGrader delegatedGrader, Element delegatedGraderUsersElement)
            throws PersistenceException
  {
    NodeList ocNodeList = delegatedGraderUsersElement.getChildNodes();
    for (int j = 0; j < ocNodeList.getLength(); j++)
    {
      Node delegatedGraderUserNode = ocNodeList.item(j);
      if (delegatedGraderUserNode.getNodeType() == Node.ELEMENT_NODE)
      {
        Element delegatedGraderUserElement = (Element)delegatedGraderUserNode;
        Id courseUserId = loadDelegatedGraderUser(delegatedGraderUserElement);
        boolean isFixedUser = false;
        String strIsFixedUser = XmlUtil.getValueElementValue(delegatedGraderUserElement, DELEGATED_GRADER_FIXED_USER_IND);

        isFixedUser = XmlUtil.parseBoolean(strIsFixedUser);
        delegatedGrader.addCourseUser(courseUserId, isFixedUser, false);
      }
    }

  }

  /**
   * Returns the course membership id of one grader-user element, typed as CourseMembership. It
   * throws IllegalArgumentException when the element has a different name.
   */
  private Id loadDelegatedGraderUser(Element delegatedGraderUserElement) throws PersistenceException
  {
    if (!delegatedGraderUserElement.getNodeName().equals(DELEGATED_GRADER_USER))
      throw new IllegalArgumentException("Expected delegatedGraderUser element but got "
                + delegatedGraderUserElement.getNodeName());

    String userIdStr = XmlUtil.getValueElementValue(delegatedGraderUserElement, DELEGATED_GRADER_USER_CM_ID);

    Id courseUserId = XmlUtil.parseId(_pm.getContainer(), CourseMembership.DATA_TYPE, userIdStr);

    return courseUserId;
  }

  /**
   * Adds each group id to the grader in document order. Any element child is accepted here, and
   * loadDelegatedGraderGroup checks its name.
   */
  private void loadDelegatedGraderGroupsElement(DelegatedGrader delegatedGrader, Element delegatedGraderGroupsElement)
            throws PersistenceException
  {
    NodeList nodeList = delegatedGraderGroupsElement.getChildNodes();
    for(int j = 0; j < nodeList.getLength(); j++)
    {
      Node delegatedGraderGroupElement = nodeList.item(j);
      if(delegatedGraderGroupElement.getNodeType() == Node.ELEMENT_NODE)
      {
        Id groupId = loadDelegatedGraderGroup((Element)delegatedGraderGroupElement);
        delegatedGrader.addGroup(groupId, false);
      }
    }

  }

  /**
   * Returns the id in DELEGATED_GRADER_GROUP_GROUP_ID, typed as a Group id. It throws
   * IllegalArgumentException for an element with any other name.
   */
  private Id loadDelegatedGraderGroup(Element delegatedGraderGroupElement) throws PersistenceException
  {
    if (!delegatedGraderGroupElement.getNodeName().equals(DELEGATED_GRADER_GROUP))
      throw new IllegalArgumentException("Expected delegatedGraderGroup element but got "
                + delegatedGraderGroupElement.getNodeName());

    String groupIdStr = XmlUtil.getValueElementValue(delegatedGraderGroupElement, DELEGATED_GRADER_GROUP_GROUP_ID);

    Id groupId = XmlUtil.parseId(_pm.getContainer(), Group.DATA_TYPE, groupIdStr);

    return groupId;
  }

  /**
   * Reads the grid color scheme. Under the DOM contract getAttribute returns an empty string for a
   * missing attribute, so each notEmpty check below leaves the scheme's own default in place when
   * a color or bound is absent.
   */
  private GridColorScheme loadGridColorScheme(Element rootElement) throws IllegalArgumentException
  {
    if (!rootElement.getNodeName().equals(GRID_GRADE_COLOR_SCHEME))
      throw new IllegalArgumentException();

    GridColorScheme gridColorScheme = new GridColorScheme();
    
    // ENABLED_IND is an attribute of the scheme element itself, and true is passed to parseBoolean
    // as the fallback value.
    gridColorScheme.setEnabled(XmlUtil.parseBoolean(rootElement.getAttribute(ENABLED_IND), true));

    Element inProgressElement = XmlUtil.getFirstNamedElement(rootElement, IN_PROGRESS, false);
    if (inProgressElement != null)
    {
      String inProgress = inProgressElement.getAttribute("color");
      if (StringUtil.notEmpty(inProgress))
        gridColorScheme.setInProgress(inProgress);
    }

    Element needsGradingElement = XmlUtil.getFirstNamedElement(rootElement, NEEDS_GRADING, false);
    if (needsGradingElement != null)
    {
      String needsGrading = needsGradingElement.getAttribute("color");
      if (StringUtil.notEmpty(needsGrading))
        gridColorScheme.setNeedsGrading(needsGrading);
    }

    Element exemptElement = XmlUtil.getFirstNamedElement(rootElement, EXEMPT, false);
    if (exemptElement != null)
    {
      String exempt = exemptElement.getAttribute("color");
      if (StringUtil.notEmpty(exempt))
        gridColorScheme.setExempt(exempt);
    }

    // The list capacity is the count of all child nodes, text nodes included, which is only an
    // upper bound. Only GRADE_RANGE_COLOR elements are added, in document order.
    NodeList nodeList = rootElement.getChildNodes();
    List<GradeRangeColor> gradeRangeColorList = new ArrayList<GradeRangeColor>(nodeList.getLength());

    for (int i = 0; i < nodeList.getLength(); i++)
    {
      Node node = nodeList.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(GRADE_RANGE_COLOR))
      {
        GradeRangeColor gradeRangeColor = new GradeRangeColor();

        // Bounds go through Double.parseDouble, so a non-numeric value such as "abc" throws
        // NumberFormatException, while an absent bound keeps its default. Example: lower="90" and
        // upper="100" give bounds of 90.0 and 100.0.
        String lowerBound = ((Element)node).getAttribute("lower");
        if(StringUtil.notEmpty(lowerBound))
          gradeRangeColor.setLowerBound(Double.parseDouble(lowerBound));
          
        String upperBound = (((Element)node).getAttribute("upper"));
        if (StringUtil.notEmpty(upperBound))
          gradeRangeColor.setUpperBound(Double.parseDouble(upperBound));

        String fgColor = ((Element)node).getAttribute("foreground");
        if (StringUtil.notEmpty(fgColor))
          gradeRangeColor.setFgColor(fgColor);

        String bgColor = ((Element)node).getAttribute("background");
        if (StringUtil.notEmpty(bgColor))
          gradeRangeColor.setBgColor(bgColor);

        gradeRangeColorList.add(gradeRangeColor);
      }
    }

    // The list is set even when no range elements were found, in which case it is empty.
    gridColorScheme.setGradeRangeColorList(gradeRangeColorList);

    return gridColorScheme;
  }

  /**
   * Builds the gradebook settings. It needs the already loaded items to choose a default public
   * column, and it updates legacyGradableItems from the course-wide statistics flag. The root must
   * be named SETTINGS.
   */
  private GradebookSettings loadGradebookSettings(List<GradableItem> items, Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    if (!rootElement.getNodeName().equals(SETTINGS))
      throw new IllegalArgumentException();

    GradebookSettings gbs = new GradebookSettings();
    gbs.setId(loadId(gbs.getDataType(), rootElement));
    gbs.setDefaultCustomViewId(XmlUtil.parseId(_pm.getContainer(), GradebookCustomView.DATA_TYPE, XmlUtil.getValueElementValue(rootElement, DEFAULT_CUSTOM_VIEW_ID)));
    gbs.setDefaultGradingPeriodId(XmlUtil.parseId(_pm.getContainer(), GradingPeriod.DATA_TYPE, XmlUtil.getValueElementValue(rootElement, DEFAULT_GRADING_PERIOD_ID)));

    // When PUBLIC_ITEM__ID is missing, the first item in the given list whose calculation type is
    // TOTAL becomes the public item. If the list has no such item, no public item is set.
    Element publicItemIdElement = XmlUtil.getFirstNamedElement(rootElement, PUBLIC_ITEM__ID, false);
    if(publicItemIdElement == null)
    {
      // Backward compatibility.  Grab the all total guy and make it public
      for(GradableItem item : items)
      {
        if(item.getCalculatedInd() == GradableItem.CalculationType.TOTAL)
        {
          gbs.setPublicItemId(item.getId());
          break;
        }
      }
    }
    else
      gbs.setPublicItemId(XmlUtil.parseId(_pm.getContainer(), GradableItem.DATA_TYPE, XmlUtil.getValueElementValue(publicItemIdElement)));

    // Each flag and the frozen column count pass the object's just-constructed value as the
    // fallback argument to the parser.
    gbs.setPublicForced(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, PUBLIC_FORCED), gbs.isPublicForced()));
    gbs.setFirstLastVisible(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, SHOWFIRSTLAST), gbs.isFirstLastVisible()));
    gbs.setLastFirstVisible(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, SHOWLASTFIRST), gbs.isLastFirstVisible()));
    gbs.setStudentIdVisible(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, SHOWSTUDENTID), gbs.isStudentIdVisible()));
    gbs.setUserIdVisible(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, SHOWUSERID), gbs.isUserIdVisible()));
    gbs.setNumFrozenColumns(XmlUtil.parseInteger(XmlUtil.getValueElementValue(rootElement, NUM_FROZEN_COLUMNS),gbs.getNumFrozenColumns()));

    // A non-blank DISPLAYAVERAGES value is a course-wide statistics flag and is copied onto every
    // legacy item. Example: two items loaded without SHOW_STATS_TO_STUDENT, with DISPLAYAVERAGES
    // of true, both end up with setShowStatsToStudent(true). Items that carried their own value
    // are not touched.
    String strValue = XmlUtil.getValueElementValue(rootElement, DISPLAYAVERAGES);
    if (strValue != null && (strValue = strValue.trim()).length() > 0)
    {
      boolean displayStats = XmlUtil.parseBoolean(strValue);

      // switch the display at the individual item level.
      for (GradableItem gi : legacyGradableItems)
      {
        gi.setShowStatsToStudent(displayStats);
      }
    }

    // The value is first tried as a constant of the older settings enum, whose CATEGORY and ITEM
    // map to the same constants of the newer enum. Anything else is parsed as the newer enum,
    // falling back to CATEGORY. When the WEIGHTTYPE element is absent, the weight type is left as
    // constructed.
    Element typeElement = XmlUtil.getFirstNamedElement(rootElement, WEIGHTTYPE, false);
    if (typeElement != null)
    {
      GradebookSettings.WeightType newType = null;

      String strTemp = XmlUtil.getValueElementValue(typeElement);
      GradeBookSettings.WeightType oldType = (GradeBookSettings.WeightType)XmlUtil.parseBbEnum(strTemp, GradeBookSettings.WeightType.class, null);
      if (oldType != null)
      {
        if (oldType == GradeBookSettings.WeightType.CATEGORY)
          newType = GradebookSettings.WeightType.CATEGORY;
        else if (oldType == GradeBookSettings.WeightType.ITEM)
          newType = GradebookSettings.WeightType.ITEM;
      }

      if (newType == null)
        newType = XmlUtil.parseEnum(strTemp, GradebookSettings.WeightType.class, GradebookSettings.WeightType.CATEGORY);

      gbs.setWeightType(newType);
    }

    return gbs;
  }

  /**
   * Builds one grade category from a CATEGORY element. The boolean flags fall back to the type's
   * constructed values, but WEIGHT is parsed without a fallback argument.
   */
  private GradebookType loadGradebookType(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    if (!rootElement.getNodeName().equals(CATEGORY))
      throw new IllegalArgumentException();

    GradebookType type = new GradebookType();
    type.setId(loadId(type.getDataType(), rootElement));
    String typeTitle = XmlUtil.getValueElementValue(rootElement, TITLE);
    // The backend description of Self and Peer has changed but we need to check old format
    if (typeTitle != null && typeTitle.equals("Self and Peer"))
    {
      typeTitle = "SelfAndPeer.name";
    }
    type.setTitle(typeTitle);
    type.setDescription(XmlUtil.getElementValue(rootElement, DESCRIPTION));
    type.setUserDefined(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, ISUSERDEFINED), type.getUserDefined()));
    type.setCalculated(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, ISCALCULATED), type.isCalculated()));
    type.setScorable(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, ISSCORABLE), type.isScorable()));
    type.setWeight(XmlUtil.parseFloat(XmlUtil.getValueElementValue(rootElement, WEIGHT)));

    return type;
  }

  /**
   * Builds a grading scale and its symbols. The scale type comes from the TYPE element when it is
   * present. Otherwise it is derived from three flags whose fallbacks are tabular true, percentage
   * false and numeric true.
   */
  private GradingSchema loadGradingSchema(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    if (!rootElement.getNodeName().equals(SCALE))
      throw new IllegalArgumentException();

    boolean userDefined = XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, ISUSERDEFINED), true);
    boolean tabularScale = XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, ISTABULARSCALE), true);
    boolean percentageScale = XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, ISPERCENTAGE), false);
    boolean numericScale = XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, ISNUMERIC), true);
    BaseGradingSchema.Type schemaType = null;
    Element typeElement = XmlUtil.getFirstNamedElement(rootElement, TYPE, false);
    // valueOf needs an exact constant name, and an unknown name throws IllegalArgumentException.
    // Without TYPE, a scale with all three flags absent takes the defaults and becomes TABULAR.
    // Tabular false with percentage and numeric true gives PERCENT, and all three false gives
    // TEXT. Any combination not listed, such as tabular and percentage both true, gives DEFAULT.
    if(typeElement != null)
      schemaType = BaseGradingSchema.Type.valueOf(XmlUtil.getValueElementValue(typeElement));
    else if(tabularScale && !percentageScale && numericScale)
      schemaType = BaseGradingSchema.Type.TABULAR;
    else if(!tabularScale && percentageScale && numericScale)
      schemaType = BaseGradingSchema.Type.PERCENT;
    else if(!tabularScale && !percentageScale && numericScale)
      schemaType = BaseGradingSchema.Type.SCORE;
    else if(!tabularScale && !percentageScale && !numericScale)
      schemaType = BaseGradingSchema.Type.TEXT;
    else
      schemaType = BaseGradingSchema.Type.DEFAULT;

    GradingSchema schema = new GradingSchema();
    schema.setId(loadId(schema.getDataType(), rootElement));
    schema.setTitle(XmlUtil.getValueElementValue(rootElement, TITLE));
    schema.setDescription(XmlUtil.getElementValue(rootElement, DESCRIPTION));
    // The raw flags are stored as read, even when TYPE supplied a scale type that disagrees with
    // them.
    schema.setUserDefined(userDefined);
    schema.setTabular(tabularScale);
    schema.setPercentage(percentageScale);
    schema.setNumeric(numericScale);
    schema.setScaleType(schemaType);
    // Symbols are kept in document order. Without a SYMBOLS element setSymbols is never called, so
    // the schema keeps its own symbol list.
    Element symbolsElement = XmlUtil.getFirstNamedElement(rootElement, SYMBOLS, false);
    if (symbolsElement != null)
    {
      List<GradingSchemaSymbol> symbols = new ArrayList<GradingSchemaSymbol>();
      NodeList symbNodeList = symbolsElement.getChildNodes();
      for (int i = 0; i < symbNodeList.getLength(); i++)
      {
        Node node = symbNodeList.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(SYMBOL))
          symbols.add(loadGradingSchemaSymbol((Element)node));
      }
      schema.setSymbols(symbols);
    }

    return schema;
  }

  /**
   * CODE and VERSION are read as attributes, not child elements. The description is the full text
   * content of the DESCRIPTION child, taken from the element returned by the two-argument
   * getFirstNamedElement call.
   */
  private PerformanceCode loadPerformanceCode(Element rootElement) throws PersistenceException, RuntimeException
  {
    if (!rootElement.getNodeName().equals(PERFORMANCE_CODE))
    {
      throw new IllegalArgumentException();
    }

    PerformanceCode code = new PerformanceCode();
    code.setId(loadId(code.getDataType(), rootElement));
    code.setCode(rootElement.getAttribute(CODE));
    code.setVersion(new RowVersion(rootElement.getAttribute(VERSION)));
    code.setDescription(XmlUtil.getFirstNamedElement(rootElement, DESCRIPTION).getTextContent());

    return code;
  }

  /**
   * The lower bound, upper bound and absolute translation are required floats. Float.parseFloat
   * throws for a missing or non-numeric value, which ends the load.
   */
  private GradingSchemaSymbol loadGradingSchemaSymbol(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    if (!rootElement.getNodeName().equals(SYMBOL))
      throw new IllegalArgumentException();

    GradingSchemaSymbol symbol = new GradingSchemaSymbol();
    symbol.setId(loadId(symbol.getDataType(), rootElement));
    symbol.setSymbol(XmlUtil.getValueElementValue(rootElement, TITLE));
    symbol.setLowerBound(Float.parseFloat(XmlUtil.getValueElementValue(rootElement, LOWERBOUND)));
    symbol.setUpperBound(Float.parseFloat(XmlUtil.getValueElementValue(rootElement, UPPERBOUND)));
    symbol.setAbsoluteTranslation(Float.parseFloat(XmlUtil.getValueElementValue(rootElement, ABSOLUTETRANSLATION)));

    return symbol;
  }

  /**
   * Builds one GradableItem from an OUTCOMEDEFINITION element. Most optional fields fall back to
   * the item's constructed value. Points go through Float.parseFloat and several enum fields
   * through valueOf, so a malformed value throws. As a side effect, an item without
   * SHOW_STATS_TO_STUDENT is recorded in legacyGradableItems.
   */
  private GradableItem loadItem(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    if (!rootElement.getNodeName().equals(OUTCOMEDEFINITION))
      throw new IllegalArgumentException();

    GradableItem item = new GradableItem();
    item.setId(loadId(item.getDataType(), rootElement));
    item.setTitle(XmlUtil.getValueElementValue(rootElement, TITLE));

    // Get the display title (display name) of the gradable item
    item.setDisplayTitle(XmlUtil.getValueElementValue(rootElement, DISPLAY_TITLE));

    // Get the description of the gradable item
    Element descriptionElement = XmlUtil.getFirstNamedElement(rootElement, DESCRIPTION);
    // A DESCRIPTION with a TEXT child is formatted text whose TYPE child names its format. A
    // DESCRIPTION without one is taken whole as text of DEFAULT type.
    if(descriptionElement != null)
    {
      FormattedText description;
      Element textElement = XmlUtil.getFirstNamedElement(descriptionElement, "TEXT");
      if(textElement == null)
        description = new FormattedText(XmlUtil.getElementValue(rootElement, DESCRIPTION), FormattedText.Type.DEFAULT);
      else
      {
        // The description element is completely different if the description is formatted text
        String text = XmlUtil.getElementValue(descriptionElement, "TEXT");

        FormattedText.Type type = FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(descriptionElement, "TYPE"));
        description = new FormattedText(text, type);
      }

      item.setDescription(description);
    }

    item.setPosition(XmlUtil.parseInteger(XmlUtil.getValueElementValue(rootElement, POSITION), item.getPosition()));
    item.setCategoryId(XmlUtil.parseId(_pm.getContainer(), GradebookType.DATA_TYPE, XmlUtil.getValueElementValue(rootElement, CATEGORYID)));
    item.setGradingPeriodId(XmlUtil.parseId(_pm.getContainer(), GradingPeriod.DATA_TYPE, XmlUtil.getValueElementValue(rootElement, GRADING_PERIODID)));
    item.setGradingSchemaId(XmlUtil.parseId(_pm.getContainer(), GradingSchema.DATA_TYPE, XmlUtil.getValueElementValue(rootElement, SCALEID)));
    item.setCourseContentId(XmlUtil.parseId(_pm.getContainer(), Content.DATA_TYPE, XmlUtil.getValueElementValue(rootElement, CONTENTID)));
    item.setPoints(Float.parseFloat(XmlUtil.getValueElementValue(rootElement, POINTSPOSSIBLE)));

    // An absent or empty value sets null. A present value is read as a float and then widened, so
    // "0.1" is stored as 0.10000000149011612 rather than exactly 0.1.
    final String toolComputedPoints = XmlUtil.getValueElementValue(rootElement, TOOL_COMPUTED_POINTS_POSSIBLE);
    if (StringUtil.notEmpty(toolComputedPoints))
    {
      item.setToolComputedPoints(new Double(Float.parseFloat(toolComputedPoints)));
    }
    else
    {
      item.setToolComputedPoints(null);
    }

    item.setVisibleToStudents(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, ISVISIBLE), item.isVisibleToStudents()));
    item.setVisibleInBook(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, VISIBLE_BOOK), item.isVisibleInBook()));
    item.setVisibleInAllTerms(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, VISIBLE_ALL_TERMS), item.isVisibleInAllTerms()));
    item.setHideAttempt(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, HIDEATTEMPT), item.isHideAttempt()));
    item.setScorable(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, ISSCORABLE), item.isScorable()));

    // An empty value is parsed with DEFAULT_MAX_ATTEMPTS of 1 as its fallback. A non-empty value
    // that cannot be parsed falls back to the item's current maximum instead.
    String multiAttempts = XmlUtil.getValueElementValue(rootElement, MULTIPLEATTEMPTS);

    if(StringUtil.isEmpty(multiAttempts))
      item.setMaxAttempts(XmlUtil.parseInteger(multiAttempts, DEFAULT_MAX_ATTEMPTS));
    else
      item.setMaxAttempts(XmlUtil.parseInteger(multiAttempts, item.getMaxAttempts()));

    // When the value is absent, decimal places are stored as null, which is distinct from any
    // number such as 0.
    String decimalPlaces = XmlUtil.getValueElementValue(rootElement, GRADING_DECIMAL_PLACES);

    if (StringUtil.notEmpty(decimalPlaces))
    {
      item.setGradingDecimalPlaces(XmlUtil.parseInteger(decimalPlaces));
    }
    else
    {
      item.setGradingDecimalPlaces(null);
    }

    item.setLimitedAttendance(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, LIMITED_ATTENDANCE), item.isLimitedAttendance()));

    // The handle is set from the element's value only when the element exists; otherwise it is set
    // to null explicitly.
    if (null != XmlUtil.getFirstNamedElement(rootElement, SCORE_PROVIDER_HANDLE))
    {
      item.setScoreProviderHandle(XmlUtil.getValueElementValue(rootElement, SCORE_PROVIDER_HANDLE));
    }
    else
    {
      item.setScoreProviderHandle(null);
    }

    item.setSingleAttempt(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, SINGLE_ATTEMPT), item.isSingleAttempt()));
    item.setWeight(XmlUtil.parseFloat(XmlUtil.getValueElementValue(rootElement, WEIGHT)));

    // A non-blank value is trimmed before it is parsed. A blank or missing value sends the item to
    // legacyGradableItems for the settings pass.
    String strValue = XmlUtil.getValueElementValue(rootElement, SHOW_STATS_TO_STUDENT);
    if (strValue != null && (strValue = strValue.trim()).length() > 0)
    {
      item.setShowStatsToStudent(XmlUtil.parseBoolean(strValue, item.isShowStatsToStudent()));
    }
    else
    {
      // all old gradable items should not have this property set since it was a
      // course level flag
      legacyGradableItems.add(item);
    }

    item.setDeleted(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, DELETED), item.isDeleted()));

    // The assessment id is typed with a DataType built from a class-name string rather than a
    // constant.
    String strAsiId = XmlUtil.getValueElementValue(rootElement, ASIDATAID);
    item.setAssessmentId(XmlUtil.parseId(_pm.getContainer(), new DataType("blackboard.data.qti.asi.AsiObject"), strAsiId));

    // For external code id.
    String strTemp = XmlUtil.getValueElementValue(rootElement, EXTERNALREF);
    // A blank reference, including one that is all whitespace, sets the link id to null. Any other
    // reference is stored untrimmed.
    if (strTemp.trim().length() == 0)
      item.setLinkId(null);
    else
      item.setLinkId(strTemp);

    // The handler URL and the analysis URL are set only when non-blank. A blank value leaves
    // whatever the item already held.
    strTemp = XmlUtil.getValueElementValue(rootElement, HANDLERURL);
    if (strTemp.trim().length() > 0)
      item.setExternalAttemptHandlerUrl(strTemp);

    strTemp = XmlUtil.getValueElementValue(rootElement, ANALYSISURL);
    if (strTemp.trim().length() > 0)
      item.setExternalAnalysisUrl(strTemp);

    // The value is uppercased before valueOf, so "last" maps to LAST. An empty value also gives
    // LAST, while an unknown name throws.
    String aggModel = XmlUtil.getValueElementValue(rootElement, AGGREGATIONMODEL);
    if (StringUtil.notEmpty(aggModel))
      item.setAggregationModel(GradableItem.AttemptAggregationModel.valueOf(aggModel.toUpperCase()));
    else
      item.setAggregationModel(GradableItem.AttemptAggregationModel.LAST);

    // Dates
    Element datesElement = XmlUtil.getFirstNamedElement(rootElement, DATES, false);
    if (datesElement != null)
    {
      // Inside DATES each date falls back to an earlier one: the modified date to the added date,
      // the due date to the item's existing due date, and the anonymous grading release date to
      // the due date just set.
      item.setDateAdded(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, CREATED)));
      item.setDateModified(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, UPDATED), item.getDateAdded()));
      item.setDueDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, DUE), item.getDueDate()));
      item.setAnonymousGradingReleaseDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, ANON_GRADING_REL_DATE), item.getDueDate()));
    }
    else
    {
      // checking for backwards compatibility
      item.setDateAdded(XmlUtil.parseDate(XmlUtil.getElementValue(rootElement, "dateCreated")));
      item.setDateModified(XmlUtil.parseDate(XmlUtil.getElementValue(rootElement, "dateModified")));
   }

    // A non-blank CALCULATIONTYPE is uppercased and matched with valueOf. Without it, the legacy
    // ISCALCULATED flag decides. False gives NON_CALCULATED, and true with a title of "Total" or
    // "weighted total", in any case, gives TOTAL or WEIGHTED_TOTAL. True with any other title
    // leaves the calculation type as constructed.
    String calculationType = XmlUtil.getValueElementValue(rootElement, CALCULATIONTYPE);
    if(calculationType != null && calculationType.trim().length() > 0)
    {
      item.setCalculatedInd(GradableItem.CalculationType.valueOf(calculationType.toUpperCase()));
    }
    else
    {
      // Backwards compatibility.
      boolean calculated = XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, ISCALCULATED), false);
      if(!calculated)
        item.setCalculatedInd(GradableItem.CalculationType.NON_CALCULATED);
      else if(item.getTitle().equalsIgnoreCase("Total"))
        item.setCalculatedInd(GradableItem.CalculationType.TOTAL);
      else if(item.getTitle().equalsIgnoreCase("Weighted Total"))
        item.setCalculatedInd(GradableItem.CalculationType.WEIGHTED_TOTAL);
    }

    String str2ndScaleId = XmlUtil.getValueElementValue(rootElement, SECONDARY_SCALEID);
    // The secondary scale id is set only for a non-blank value and is typed as a GradingSchema id.
    if(str2ndScaleId != null && str2ndScaleId.trim().length() > 0)
    {
      item.setSecondaryGradingSchemaId(XmlUtil.parseId(_pm.getContainer(), GradingSchema.DATA_TYPE, str2ndScaleId));
    }

    String isUserCreatedStr = XmlUtil.getValueElementValue(rootElement, ISUSERCREATED);
    // Without ISUSERCREATED, the flag copies isManual() as evaluated on the item populated so far.
    // With it, a value that cannot be parsed gives false.
    if(StringUtil.isEmpty(isUserCreatedStr))
    {
      item.setUserCreatedColumn(item.isManual());
    }
    else
    {
      item.setUserCreatedColumn(XmlUtil.parseBoolean(isUserCreatedStr, false));
    }

    // Delegated and anonymous grading both fall back to false. The delegated flag then decides,
    // back in load, whether grader data is read for this item.
    item.setDelegatedGrading(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, IS_DELEGATED_GRADING), false));
    item.setAnonymousGrading(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, IS_ANONYMOUS_GRADING), false));

    String anonymousGradingReleaseCriteria = XmlUtil.getValueElementValue(rootElement, ANON_GRADING_REL_CRITERIA);
    // Release criteria are set only for a non-blank value, which is uppercased and matched with
    // valueOf.
    if(anonymousGradingReleaseCriteria != null && anonymousGradingReleaseCriteria.trim().length() > 0)
    {
      item.setAnonymousGradingReleaseCriteria(GradableItem.AnonymousGradingReleaseCriteria.valueOf(anonymousGradingReleaseCriteria.toUpperCase()));
    }

    return item;
  }

  /**
   * Loads each GROUPATTEMPT under an item, ties it to the item id, adds it to the gradebook and
   * then adds its activity counts. The counts are passed the group attempt's own id, without the
   * retyping that load applies to single attempts.
   */
  private void loadGroupAttemptsElement(Gradebook gradebook, Element groupAttemptsElement, Id itemId)
          throws PersistenceException, RuntimeException
  {
    NodeList ocNodeList = groupAttemptsElement.getChildNodes();
    for (int j = 0; j < ocNodeList.getLength(); j++)
    {
      Node groupAttemptElement = ocNodeList.item(j);
      if (groupAttemptElement.getNodeType() == Node.ELEMENT_NODE &&
          groupAttemptElement.getNodeName().equals(GROUPATTEMPT))
      {
        GroupAttempt ga = loadGroupAttempt(gradebook, (Element)groupAttemptElement);
        ga.setGradableItemId(itemId);
        gradebook.addGroupAttempt(itemId, ga);

        Element activityCountsElement = XmlUtil.getFirstNamedElement((Element)groupAttemptElement, ACTIVITY_COUNTS, false);
        if(activityCountsElement != null)
        {
          loadActivityCountsElement(gradebook, activityCountsElement, ga.getId());
        }
      }
    }
  }

  /**
   * Loads each ACTIVITY_COUNT_COL_DEF child and sets its gradable item id to the enclosing item
   * before adding it to the gradebook.
   */
  private void loadActivityCountColDefsElement(Gradebook gradebook, Element activityCountColDefs, Id itemId)
          throws PersistenceException, RuntimeException
  {
    NodeList ocNodeList = activityCountColDefs.getChildNodes();
    for (int j = 0; j < ocNodeList.getLength(); j++)
    {
      Node colDefElement = ocNodeList.item(j);
      if (colDefElement.getNodeType() == Node.ELEMENT_NODE && colDefElement.getNodeName().equals(ACTIVITY_COUNT_COL_DEF))
      {
        ActivityCountColumnDef colDef = loadActivityCountColumnDef((Element)colDefElement);
        colDef.setGradableItemId(itemId);
        gradebook.addActivityCountColumnDef(colDef);
      }
    }
  }

  /**
   * Creates one ActivityCount per ACTIVITY_COUNT child and adds it to the gradebook. The data type
   * of attemptId selects the link: AttemptDetail's data type marks a single attempt, and any other
   * type is treated as a group attempt id.
   */
  private void loadActivityCountsElement(Gradebook gradebook, Element activityCounts, Id attemptId)
          throws PersistenceException, RuntimeException
  {
    NodeList ocNodeList = activityCounts.getChildNodes();
    for (int j = 0; j < ocNodeList.getLength(); j++)
    {
      Node acElement = ocNodeList.item(j);
      if (acElement.getNodeType() == Node.ELEMENT_NODE && acElement.getNodeName().equals(ACTIVITY_COUNT))
      {
        ActivityCount ac = loadActivityCount((Element)acElement);
        if(attemptId.getDataType().equals(AttemptDetail.DATA_TYPE))
          ac.setAttemptId(attemptId);
        else
          ac.setGroupAttemptId(attemptId);
        gradebook.addActivityCount(ac);
      }
    }
  }

  /**
   * COL_DEF_ID links the count to its ActivityCountColumnDef. The attempt link is left for the
   * caller to set.
   */
  private ActivityCount loadActivityCount(Element activityCountElement)
          throws PersistenceException, RuntimeException
  {
    if (!activityCountElement.getNodeName().equals(ACTIVITY_COUNT))
      throw new IllegalArgumentException();

    ActivityCount obj = new ActivityCount();
    obj.setId(loadId(obj.getDataType(), activityCountElement));

    String strColDefId = XmlUtil.getValueElementValue(activityCountElement, COL_DEF_ID);
    obj.setColDefId(XmlUtil.parseId(_pm.getContainer(), ActivityCountColumnDef.DATA_TYPE, strColDefId));

    obj.setCount(XmlUtil.parseInteger(XmlUtil.getValueElementValue(activityCountElement, COUNT)));
    obj.setDateModified(XmlUtil.parseDate(XmlUtil.getElementValue(activityCountElement, DATEMODIFIED)));

    return obj;
  }

  /**
   * The gradable item link is set by loadActivityCountColDefsElement after this method returns.
   */
  private ActivityCountColumnDef loadActivityCountColumnDef(Element colDefElement)
          throws PersistenceException, RuntimeException
  {
    if (!colDefElement.getNodeName().equals(ACTIVITY_COUNT_COL_DEF))
      throw new IllegalArgumentException();

    ActivityCountColumnDef obj = new ActivityCountColumnDef();
    obj.setId(loadId(obj.getDataType(), colDefElement));

    obj.setActivityType(XmlUtil.getValueElementValue(colDefElement, ACTIVITY_TYPE));
    obj.setLogicalAnd(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(colDefElement, LOGICAL_AND)));
    obj.setTriggerCount(XmlUtil.parseInteger(XmlUtil.getValueElementValue(colDefElement, TRIGGER_COUNT)));

    return obj;
  }


  /**
   * Builds a GroupAttempt from its scores, dates, texts and ids. Staged grading records under
   * STAGED_GRADING_GROUP_ATTEMPTS are added straight to the gradebook rather than to the returned
   * object, which is why the gradebook is passed in.
   */
  private GroupAttempt loadGroupAttempt(Gradebook gradebook, Element groupAttemptElement)
          throws PersistenceException, RuntimeException
  {
    if (!groupAttemptElement.getNodeName().equals(GROUPATTEMPT))
      throw new IllegalArgumentException();

    GroupAttempt obj = new GroupAttempt();
    obj.setId(loadId(obj.getDataType(), groupAttemptElement));
    // SCORE is required, and Float.parseFloat throws for missing or non-numeric text.
    obj.setScore(Float.parseFloat(XmlUtil.getValueElementValue(groupAttemptElement, SCORE)));
    obj.setGrade(XmlUtil.getValueElementValue(groupAttemptElement, GRADE));
    obj.setCreationDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(groupAttemptElement, DATEADDED)));
    obj.setAttemptedDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(groupAttemptElement, DATEATTEMPTED)));
    obj.setAttemptFirstGradedDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(groupAttemptElement, DATEFIRSTGRADEDED)));
    obj.setAttemptLastGradedDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(groupAttemptElement, DATELASTGRADED)));
    obj.setStudentComments(XmlUtil.getElementValue(groupAttemptElement, STUDENTCOMMENTS));
    obj.setPublicFeedbackToUser(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(groupAttemptElement, COMMENTISPUBLIC), obj.isPublicFeedbackToUser()));
    // The group id and group name are optional. Each is set only when non-empty, otherwise the
    // constructed value stays.
    String strGroupId = XmlUtil.getValueElementValue(groupAttemptElement, GROUPID);
    if(StringUtil.notEmpty(strGroupId))
      obj.setGroupId(XmlUtil.parseId(_pm.getContainer(), blackboard.data.course.Group.DATA_TYPE, strGroupId));
    String groupName = XmlUtil.getValueElementValue(groupAttemptElement, GROUPNAME);
    if(StringUtil.notEmpty(groupName))
      obj.setGroupName(groupName);
    // The reconciliation mode must be an exact constant name, because valueOf throws for anything
    // else.
    String reconciliationMode = XmlUtil.getElementValue(groupAttemptElement, STR_XML_RECONCILIATION_MODE);
    if (StringUtil.notEmpty(reconciliationMode))
    {
      obj.setReconciliationMode(ReconciliationMode.valueOf(reconciliationMode));
    }
    
    // STATUS is uppercased and then looked up by its XML name.
    String status = XmlUtil.getValueElementValue(groupAttemptElement, STATUS).toUpperCase();
    obj.setStatus(AttemptStatus.valueByXmlName(status));
    obj.setReadyToPost(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(groupAttemptElement, READY_TO_POST), obj.isReadyToPost()));

    String strGroupContentId = XmlUtil.getValueElementValue(groupAttemptElement, GROUPCONTENTID);
    obj.setGroupAssignmentId(XmlUtil.parseId(_pm.getContainer(), GroupAssignment.DATA_TYPE, strGroupContentId));

    Element bodyElement = XmlUtil.getFirstNamedElement(groupAttemptElement, STUDENTSUBMISSION, false);

    if (bodyElement != null)
    {
      obj.setStudentSubmission(new FormattedText(XmlUtil.getElementValue(bodyElement, "TEXT"),
              FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(bodyElement, "TYPE"))));
    }

    // The assessment attempt id is typed with the result object data type supplied by the
    // GradebookUtils factory.
    String strAssessmentAttemptId = XmlUtil.getValueElementValue(groupAttemptElement, ASSESSMENTATTEMPTID);
    if (StringUtil.notEmpty(strAssessmentAttemptId))
      obj.setAssessmentAttemptId(XmlUtil.parseId(_pm.getContainer(), GradebookUtils.Factory.getInstance().getDataTypeOfResultObject(), strAssessmentAttemptId));

    String strUserId = XmlUtil.getValueElementValue(groupAttemptElement, "USER_ID");
    if (StringUtil.notEmpty(strUserId))
      obj.setUserId(XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, strUserId));

    // If the INSTRUCTORCOMMENTS element has direct non-empty text, that text is taken as HTML.
    // Otherwise it is read from a TEXT child, with a TYPE child naming the format. The other
    // comment and note elements in this class follow the same two-form rule.
    Element feedbackToUserElement = XmlUtil.getFirstNamedElement(groupAttemptElement, INSTRUCTORCOMMENTS, false);
    if (feedbackToUserElement != null)
    {
      // Using new formatted rendering of HTML content
      String feedBackToUser = XmlUtil.getElementValue(feedbackToUserElement);
      FormattedText ft = null;

      if (StringUtil.notEmpty(feedBackToUser))
        ft = new FormattedText(feedBackToUser, FormattedText.Type.HTML);
      else
        ft = new FormattedText(XmlUtil.getElementValue(feedbackToUserElement, "TEXT"),
                FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(feedbackToUserElement, "TYPE")));

      obj.setFeedBackToUser(ft);
    }

    Element instructorNotesElements = XmlUtil.getFirstNamedElement(groupAttemptElement, INSTRUCTORNOTES, false);
    if (instructorNotesElements != null)
    {
      String instructorNotes = XmlUtil.getElementValue(instructorNotesElements);
      FormattedText ft = null;

      if (StringUtil.notEmpty(instructorNotes))
        ft = new FormattedText(instructorNotes, FormattedText.Type.HTML);
      else
        ft = new FormattedText(XmlUtil.getElementValue(instructorNotesElements, "TEXT"),
                FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(instructorNotesElements, "TYPE")));

      obj.setInstructorNotes(ft);
    }


    // Staged grading entries under this group attempt are pushed into the gradebook as they are
    // read.
    Element stagedGradersElement = XmlUtil.getFirstNamedElement(groupAttemptElement, STAGED_GRADING_GROUP_ATTEMPTS, false);
    if(null != stagedGradersElement)
    {
      loadStagedGroupAttemptGradersElement(gradebook, stagedGradersElement);
    }
    
   return obj;
  }

  /**
   * Builds a GradeDetail for one student on one item from an OUTCOME element. The gradable item id
   * is set afterwards by load.
   */
  private GradeDetail loadGradeDetail(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    if (!rootElement.getNodeName().equals(OUTCOME))
      throw new IllegalArgumentException();

    GradeDetail gd = new GradeDetail();
    gd.setId(loadId(gd.getDataType(), rootElement));
    gd.setCourseUserId(XmlUtil.parseId(_pm.getContainer(), CourseMembership.DATA_TYPE, XmlUtil.getValueElementValue(rootElement, COURSEMEMBERSHIPID)));
    gd.setExempt(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, EXEMPT), gd.isExempt()));
    gd.setExcluded(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, EXCLUDED), gd.isExcluded()));

    // Override and pending values are set only when non-empty. Scores go through
    // Double.parseDouble, so "85.5" becomes 85.5 and "abc" throws.
    String manualGrade = XmlUtil.getElementValue(rootElement, OVERRIDE_GRADE);
    if (manualGrade != null && manualGrade.length() > 0)
      gd.setManualGrade(manualGrade);

    String overrideDateStr = XmlUtil.getValueElementValue(rootElement, OVERRIDE_DATE);
    if(null != overrideDateStr)
      gd.setOverrideDate(XmlUtil.parseDate(overrideDateStr));
    
    String manualScore = XmlUtil.getElementValue(rootElement, OVERRIDE_SCORE);
    if (manualScore != null && manualScore.length() > 0)
      gd.setManualScore(Double.parseDouble(manualScore));

    String pendingManualGrade = XmlUtil.getElementValue(rootElement, PENDING_GRADE);
    if (pendingManualGrade != null && pendingManualGrade.length() > 0)
      gd.setPendingManualGrade(pendingManualGrade);

    String pendingManualScore = XmlUtil.getElementValue(rootElement, PENDING_SCORE);
    if (pendingManualScore != null && pendingManualScore.length() > 0)
      gd.setPendingManualScore(Double.parseDouble(pendingManualScore));
    
    // The performance code link is optional and is typed as a PerformanceCode id.
    String strPerfCodeId = XmlUtil.getValueElementValue(rootElement, PERF_CODE_ID);
    if(StringUtil.notEmpty(strPerfCodeId))
    {
      gd.setPerfCodeId(XmlUtil.parseId(_pm.getContainer(), PerformanceCode.DATA_TYPE, strPerfCodeId));
    }

    // INSTRUCTOR_COMMENTS and FEEDBACK_TO_USER become the grade detail's instructor and student
    // comments, each read with the two-form text rule.
    Element instructorCommentsElement = XmlUtil.getFirstNamedElement(rootElement, INSTRUCTOR_COMMENTS, false);
    if (instructorCommentsElement != null)
    {
      String instructorComments = XmlUtil.getElementValue(instructorCommentsElement);
      FormattedText ft = null;

      if (StringUtil.notEmpty(instructorComments))
        ft = new FormattedText(instructorComments, FormattedText.Type.HTML);
      else
        ft = new FormattedText(XmlUtil.getElementValue(instructorCommentsElement, "TEXT"),
                FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(instructorCommentsElement, "TYPE")));

      gd.setInstructorComments(ft);
    }

    Element studentCommentsElement = XmlUtil.getFirstNamedElement(rootElement, FEEDBACK_TO_USER, false);
    if (studentCommentsElement != null)
    {
      String studentComments = XmlUtil.getElementValue(studentCommentsElement);
      FormattedText ft = null;

      if (StringUtil.notEmpty(studentComments))
        ft = new FormattedText(studentComments, FormattedText.Type.HTML);
      else
        ft = new FormattedText(XmlUtil.getElementValue(studentCommentsElement, "TEXT"),
                FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(studentCommentsElement, "TYPE")));

      gd.setStudentComments(ft);
    }

    return gd;
  }

  /**
   * Builds a FullAttempt for one ATTEMPT under a grade detail and copies the grade's id onto it.
   * Its staged grading records are added straight to the gradebook passed in.
   */
  private FullAttempt loadAttempt(Element rootElement, GradeDetail grade, Gradebook gradebook) throws IllegalArgumentException, PersistenceException
  {
    if (!rootElement.getNodeName().equals(ATTEMPT))
      throw new IllegalArgumentException();

    FullAttempt attempt = new FullAttempt();
    attempt.setId(loadId(attempt.getDataType(), rootElement));
    attempt.setGradeId(grade.getId());
    // SCORE is required and parsed with Float.parseFloat.
    attempt.setScore(Float.parseFloat(XmlUtil.getValueElementValue(rootElement, SCORE)));
    attempt.setGrade(XmlUtil.getValueElementValue(rootElement, GRADE));
    attempt.setCreationDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(rootElement, DATEADDED)));
    attempt.setAttemptDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(rootElement, DATEATTEMPTED)));
    attempt.setAttemptFirstGradedDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(rootElement, DATEFIRSTGRADEDED)));
    attempt.setAttemptLastGradedDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(rootElement, DATELASTGRADED)));
    attempt.setLinkRefId(XmlUtil.getValueElementValue(rootElement, EXTERNALREF));
    attempt.setStudentComments(XmlUtil.getElementValue(rootElement, STUDENTCOMMENTS));
    // A non-empty staged feedback mode must be an exact constant name for valueOf.
    String showStagedFeedback = XmlUtil.getElementValue(rootElement, SHOW_STAGED_FEEDBACK);
    if (StringUtil.notEmpty(showStagedFeedback))
    {
      attempt.setShowStagedFeedbackMode(ShowStagedFeedbackMode.valueOf(showStagedFeedback));
    }

    Element feedbackToUserElement = XmlUtil.getFirstNamedElement(rootElement, INSTRUCTORCOMMENTS, false);

    if (feedbackToUserElement != null)
    {
      // Using new formatted rendering of HTML content
      String feedBackToUser = XmlUtil.getElementValue(feedbackToUserElement);
      FormattedText ft = null;

      if (StringUtil.notEmpty(feedBackToUser))
        ft = new FormattedText(feedBackToUser, FormattedText.Type.HTML);
      else
        ft = new FormattedText(XmlUtil.getElementValue(feedbackToUserElement, "TEXT"),
                FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(feedbackToUserElement, "TYPE")));

      attempt.setFeedBackToUser(ft);
      // The reconciliation mode is read only inside this block. An attempt without an
      // INSTRUCTORCOMMENTS element therefore keeps its constructed mode, even when
      // STR_XML_RECONCILIATION_MODE is present.
      String reconciliationMode = XmlUtil.getElementValue(rootElement, STR_XML_RECONCILIATION_MODE);
      if (StringUtil.notEmpty(reconciliationMode))
      {
        attempt.setReconciliationMode(ReconciliationMode.valueOf(reconciliationMode));
      }

    }

    Element instructorNotesElements = XmlUtil.getFirstNamedElement(rootElement, INSTRUCTORNOTES, false);
    if (instructorNotesElements != null)
    {
      String instructorNotes = XmlUtil.getElementValue(instructorNotesElements);
      FormattedText ft = null;

      if (StringUtil.notEmpty(instructorNotes))
        ft = new FormattedText(instructorNotes, FormattedText.Type.HTML);
      else
        ft = new FormattedText(XmlUtil.getElementValue(instructorNotesElements, "TEXT"),
                FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(instructorNotesElements, "TYPE")));

      attempt.setInstructorNotes(ft);
    }

    // The published, latest and exempt flags fall back to the attempt's constructed values.
    attempt.setPublicFeedbackToUser(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, COMMENTISPUBLIC), attempt.isPublicFeedbackToUser()));
    attempt.setLatest(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, LATEST), attempt.isLatest()));
    attempt.setExempt(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, EXEMPT), attempt.isExempt()));

    String status = XmlUtil.getValueElementValue(rootElement, STATUS).toUpperCase();
    attempt.setStatus(AttemptStatus.valueByXmlName(status));
    attempt.setReadyToPost(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, READY_TO_POST), attempt.isReadyToPost()));

    // Unlike the group attempt path, the assessment attempt id here is typed with a DataType built
    // from a class-name string.
    String strROId = XmlUtil.getValueElementValue(rootElement, RESULTOBJECTID);
    attempt.setAssessmentAttemptId(XmlUtil.parseId(_pm.getContainer(), new DataType("blackboard.data.qti.results.ResultObject"), strROId));

    // The group attempt id links a member's attempt to the shared group attempt.
    String strGroupAttemptId = XmlUtil.getValueElementValue(rootElement, GROUP_ATTEMPT_ID);
    attempt.setGroupAttemptId(XmlUtil.parseId(_pm.getContainer(), GroupAttempt.DATA_TYPE, strGroupAttemptId));

    Element bodyElement = XmlUtil.getFirstNamedElement(rootElement, STUDENTSUBMISSION, false);

    if (bodyElement != null)
    {
      attempt.setStudentSubmission(new FormattedText(XmlUtil.getElementValue(bodyElement, "TEXT"),
              FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(bodyElement, "TYPE"))));
    }

    Element stagedGradersElement = XmlUtil.getFirstNamedElement(rootElement, STAGED_GRADING_ATTEMPTS, false);
    if(null != stagedGradersElement)
    {
      loadStagedAttemptGradersElement(gradebook, stagedGradersElement);
    }

    return attempt;
  }

  /**
   * Adds one staged grading record to the gradebook for every element child. Name checking is left
   * to loadStagedGradingGroupAttempt.
   */
  private void loadStagedGroupAttemptGradersElement(Gradebook gradebook, Element rootElement) throws PersistenceException
  {
    NodeList nodeList = rootElement.getChildNodes();
    for(int j = 0; j < nodeList.getLength(); j++)
    {
      Node stagedGraderElement = nodeList.item(j);
      if(stagedGraderElement.getNodeType() == Node.ELEMENT_NODE)
      {
        GroupAttemptStagedGrading ag = loadStagedGradingGroupAttempt((Element)stagedGraderElement);
        gradebook.addStagedGradingGroupAttempts(ag);
      }
    }
  }

  /**
   * The single-attempt counterpart of the method above. Each element child becomes an
   * AttemptStagedGrading added to the gradebook.
   */
  private void loadStagedAttemptGradersElement(Gradebook gradebook, Element rootElement) throws PersistenceException
  {
    NodeList nodeList = rootElement.getChildNodes();
    for(int j = 0; j < nodeList.getLength(); j++)
    {
      Node stagedGraderElement = nodeList.item(j);
      if(stagedGraderElement.getNodeType() == Node.ELEMENT_NODE)
      {
        AttemptStagedGrading ag = loadStagedGradingAttempt((Element)stagedGraderElement);
        gradebook.addStagedGradingAttempt(ag);
      }
    }
  }

  /**
   * Rejects any element not named STAGED_GRADING_ATTEMPT, then fills the record with related
   * attempt ids typed as AttemptDetail.
   */
  private AttemptStagedGrading loadStagedGradingAttempt(Element stagedGraderElement) throws PersistenceException
  {
    if (!stagedGraderElement.getNodeName().equals(STAGED_GRADING_ATTEMPT))
      throw new IllegalArgumentException("Expected stagedgradingattempt element but got "
                + stagedGraderElement.getNodeName());

    AttemptStagedGrading ag = new AttemptStagedGrading();
    populateStagedGradingObject(ag, stagedGraderElement, AttemptDetail.DATA_TYPE);
    return ag;
  }

  /**
   * Rejects any element not named STAGED_GRADING_GROUP_ATTEMPT, then fills the record with related
   * attempt ids typed as GroupAttempt.
   */
  private GroupAttemptStagedGrading loadStagedGradingGroupAttempt(Element stagedGraderElement) throws PersistenceException
  {
    if (!stagedGraderElement.getNodeName().equals(STAGED_GRADING_GROUP_ATTEMPT))
      throw new IllegalArgumentException("Expected stagedgradinggroupattempt element but got "
                + stagedGraderElement.getNodeName());

    GroupAttemptStagedGrading ag = new GroupAttemptStagedGrading();
    populateStagedGradingObject(ag, stagedGraderElement, GroupAttempt.DATA_TYPE);
    return ag;
  }

  /**
   * Fills the fields that both staged grading kinds share. Every field is optional and is set only
   * when its value is non-empty, so absent values keep the object's defaults. attemptDataType
   * types the related attempt id and limits the override flag to single attempts.
   */
  private void populateStagedGradingObject(BaseStagedGrading staged, Element stagedGraderElement, DataType attemptDataType)
          throws PersistenceException
  {
    staged.setId(loadId(staged.getDataType(), stagedGraderElement));

    String attemptId = XmlUtil.getValueElementValue(stagedGraderElement, STAGED_GRADING_RELATED_ATTEMPT_ID);
    if(StringUtil.notEmpty(attemptId))
      staged.setRelatedAttemptId(XmlUtil.parseId(_pm.getContainer(), attemptDataType, attemptId));

    String graderUserId = XmlUtil.getValueElementValue(stagedGraderElement, STAGED_GRADING_GRADER_USER_ID);
    if(StringUtil.notEmpty(graderUserId))
      staged.setGraderUserId(XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, graderUserId));

    String score = XmlUtil.getValueElementValue(stagedGraderElement, STAGED_GRADING_SCORE);
    if(StringUtil.notEmpty(score))
      staged.setScore(Double.parseDouble(score));

    String grade = XmlUtil.getValueElementValue(stagedGraderElement, STAGED_GRADING_GRADE);
    if(StringUtil.notEmpty(grade))
      staged.setGrade(grade);

    String instructorComment = XmlUtil.getValueElementValue(stagedGraderElement, STAGED_GRADING_INSTRUCTOR_COMMENT);
    if(StringUtil.notEmpty(instructorComment))
    {
      // Comment and note texts carry their format in separate format type elements rather than in
      // a nested TYPE child.
      FormattedText ft = new FormattedText(instructorComment,
              FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(stagedGraderElement,
              STAGED_GRADING_FEEDBACK_FORMAT_TYPE)));
        
      staged.setFeedBackToUser(ft);
    }

    String instructorNotes = XmlUtil.getValueElementValue(stagedGraderElement, STAGED_GRADING_INSTRUCTOR_NOTE);
    if(StringUtil.notEmpty(instructorNotes))
    {
      FormattedText ft = new FormattedText(instructorNotes, 
              FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(stagedGraderElement,
              STAGED_GRADING_NOTE_FORMAT_TYPE)));
        
      staged.setInstructorNotes(ft);
    }
    
    String reconciliationMode = XmlUtil.getValueElementValue(stagedGraderElement, STAGED_GRADING_RECONCILLATION_MODE);
    if(StringUtil.notEmpty(reconciliationMode))
    {
      staged.setReconciliationMode(ReconciliationMode.valueOf(reconciliationMode));
    }

    // Boolean.parseBoolean returns true only for "true" in any case, so "yes" or "1" read as
    // false.
    String anonInd = XmlUtil.getValueElementValue(stagedGraderElement, STAGED_GRADING_GRADED_ANON_IND);
    if(StringUtil.notEmpty(anonInd))
    {
      staged.setGradedAnonymously(Boolean.parseBoolean(anonInd));
    }
    
    String pendingAnonInd = XmlUtil.getValueElementValue(stagedGraderElement, STAGED_GRADING_PENDING_ANON_IND);
    if(StringUtil.notEmpty(pendingAnonInd))
    {
      staged.setPendingAnonymous(Boolean.parseBoolean(pendingAnonInd));
    }
    
    String firstGradedDate = XmlUtil.getValueElementValue(stagedGraderElement, STAGED_GRADING_FIRST_GRADED_DATE);
    if(StringUtil.notEmpty(firstGradedDate))
      staged.setFirstGradedDate(XmlUtil.parseDate(firstGradedDate));
    
    String lastGradedDate = XmlUtil.getValueElementValue(stagedGraderElement, STAGED_GRADING_LAST_GRADED_DATE);
    if(StringUtil.notEmpty(lastGradedDate))
      staged.setLastGradedDate(XmlUtil.parseDate(lastGradedDate));

    String creationDate = XmlUtil.getValueElementValue(stagedGraderElement, STAGED_GRADING_DATE_ADDED);
    if(StringUtil.notEmpty(creationDate))
      staged.setCreationDate(XmlUtil.parseDate(creationDate));

    // The status is uppercased before the lookup by XML name, as it is for full attempts.
    String attemptStatus = XmlUtil.getValueElementValue(stagedGraderElement, STAGED_GRADING_STATUS);
    if(StringUtil.notEmpty(attemptStatus))
      staged.setStatus(AttemptStatus.valueByXmlName(attemptStatus.toUpperCase()));

    // The override flag is read only for single attempts; group attempt records never set it.
    if (AttemptDetail.DATA_TYPE.equals(attemptDataType))
    {
      String overrideInd = XmlUtil.getValueElementValue(stagedGraderElement, STAGED_GRADING_OVERRIDE_IND);
      if(StringUtil.notEmpty(overrideInd))
        staged.setOverride(Boolean.parseBoolean(overrideInd));
    }

    String showFeedbackToStudent = XmlUtil.getValueElementValue(stagedGraderElement, SHOW_STAGED_FEEDBACK_IND);
    if(StringUtil.notEmpty(showFeedbackToStudent))
      staged.setShowFeedbackToStudent(Boolean.parseBoolean(showFeedbackToStudent));
  }
  
  /**
   * Builds one grade history record. Many element names here are string literals rather than
   * constants, and the root must be named GRADE_HISTORY_ENTRY literally.
   */
  private GradeHistoryEntry loadGradeHistoryEntry(Element rootElement) throws PersistenceException
  {
    if(!rootElement.getNodeName().equals("GRADE_HISTORY_ENTRY"))
      throw new IllegalArgumentException();
    
    GradeHistoryEntry entry = new GradeHistoryEntry();
    entry.setId(loadId(GradeHistoryEntry.DATA_TYPE, rootElement));
    entry.setGradableItemId(XmlUtil.parseId(_pm.getContainer(), GradableItem.DATA_TYPE, 
                                            XmlUtil.getValueElementValue(rootElement, GRADABLE_ITEM_ID)));
    entry.setUserId(XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, 
                                            XmlUtil.getValueElementValue(rootElement, "USERID")));
    entry.setUsername(XmlUtil.getValueElementValue(rootElement, "USERNAME"));
    entry.setLastname(XmlUtil.getValueElementValue(rootElement, "LASTNAME"));
    entry.setFirstname(XmlUtil.getValueElementValue(rootElement, "FIRSTNAME"));
    entry.setScore(XmlUtil.getValueElementValue(rootElement, "GRADE"));
    entry.setAttemptDeleted(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, "DELETE")));
    entry.setGradedAnonymously(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, "GRADED_ANONYMOUSLY")));
    // The anonymizing id is read only when a GRADED_ANONYMOUSLY element exists, even if that
    // element holds false.
    if(XmlUtil.getFirstNamedElement(rootElement, "GRADED_ANONYMOUSLY", false) != null) {
      entry.setAnonymizingId(XmlUtil.parseLong(XmlUtil.getValueElementValue(rootElement, ANONYMIZING_ID)));
    }
    entry.setNumericGrade(XmlUtil.parseDouble(XmlUtil.getValueElementValue(rootElement, "NUMERIC_GRADE")));
    entry.setAttemptId(XmlUtil.parseId(_pm.getContainer(), AttemptDetail.DATA_TYPE, XmlUtil.getValueElementValue(rootElement, "ATTEMPT_ID")));

    Element forStudentCommentElement = XmlUtil.getFirstNamedElement(rootElement, FEEDBACK_TO_USER, false);
    if (forStudentCommentElement != null)
    {
      String forStudentComment = XmlUtil.getElementValue(forStudentCommentElement);
      FormattedText ft = null;
  
      if (StringUtil.notEmpty(forStudentComment))
        ft = new FormattedText(forStudentComment, FormattedText.Type.HTML);
      else
        ft = new FormattedText(XmlUtil.getElementValue(forStudentCommentElement, "TEXT"),
                FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(forStudentCommentElement, "TYPE")));
  
      entry.setForStudentComment(ft);
    }

    Element instructorCommentElement = XmlUtil.getFirstNamedElement(rootElement, INSTRUCTOR_COMMENTS, false);
    if(instructorCommentElement != null)
    {
      String instructorComments = XmlUtil.getElementValue(instructorCommentElement);
      FormattedText ft = null;
  
      if(StringUtil.notEmpty(instructorComments))
        ft = new FormattedText(instructorComments, FormattedText.Type.HTML);
      else
        ft = new FormattedText(XmlUtil.getElementValue(instructorCommentElement, "TEXT"),
                FormattedTextMapping.stringToType(XmlUtil.getValueElementValue(instructorCommentElement, "TYPE")));
  
      entry.setInstructorComment(ft);
    }

    entry.setModifierIpAddress(XmlUtil.getValueElementValue(rootElement, "MODIFIER_ADDRESS"));
    // The attempt creation date comes from DATEATTEMPTED, with null as the fallback.
    entry.setAttemptCreationDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(rootElement, "DATEATTEMPTED"), null));
    entry.setDateLogged(XmlUtil.parseDate(XmlUtil.getValueElementValue(rootElement, "DATE_LOGGED")));

    // Exempt is set only for a non-empty value, otherwise the entry keeps its constructed value.
    String exempt = XmlUtil.getValueElementValue(rootElement, "EXEMPT");
    if (StringUtil.notEmpty(exempt))
      entry.setExempt(XmlUtil.parseBoolean(exempt));

    // A non-empty MODIFIER_ID gates the modifier's id and name fields. The role is read separately
    // and mapped through RoleUtil.
    String modifierId = XmlUtil.getValueElementValue(rootElement, "MODIFIER_ID");
    if(modifierId.length() > 0)
    {
      entry.setModifierId(XmlUtil.parseId(_pm.getContainer(), User.DATA_TYPE, modifierId));
      entry.setModifierFirstname(XmlUtil.getValueElementValue(rootElement, "MODIFIER_FIRSTNAME"));
      entry.setModifierLastname(XmlUtil.getValueElementValue(rootElement, "MODIFIER_LASTNAME"));
      entry.setModifierUsername(XmlUtil.getValueElementValue(rootElement, "MODIFIER_USERNAME"));
    }
    String modifierRole = XmlUtil.getValueElementValue(rootElement, "MODIFIER_ROLE");
    if(modifierRole.length() > 0)
      entry.setModifierRole(RoleUtil.getModifierRoleIdentifier(modifierRole));

    return entry;
  }

  /**
   * Builds a grading period. Start and end dates fall back to null, while position is parsed
   * without a fallback argument.
   */
  private GradingPeriod loadGradingPeriod(Element rootElement) throws PersistenceException
  {
    if (!rootElement.getNodeName().equals(GRADING_PERIOD))
      throw new IllegalArgumentException();

    GradingPeriod period = new GradingPeriod();
    period.setId(loadId(period.getDataType(), rootElement));
    period.setTitle(XmlUtil.getValueElementValue(rootElement, TITLE));
    period.setDescription(XmlUtil.getElementValue(rootElement, DESCRIPTION));
    period.setStartDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(rootElement, START_DATE), null));
    period.setEndDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(rootElement, END_DATE), null));
    period.setPosition(XmlUtil.parseInteger(XmlUtil.getValueElementValue(rootElement, POSITION)));

    return period;
  }

  /**
   * The element's own value is the id, typed as a course membership.
   */
  private Id loadHiddenCourseUserId(Element rootElement) throws PersistenceException
  {
    if (!rootElement.getNodeName().equals(COURSEMEMBERSHIPID))
      throw new IllegalArgumentException();

    return XmlUtil.parseId(_pm.getContainer(), CourseMembership.DATA_TYPE, XmlUtil.getValueElementValue(rootElement));
  }

  /**
   * Builds one student info column layout entry from its attribute name, visibility flag and
   * position.
   */
  private GradebookStudentInfoLayout loadStudentInfoLayout(Element rootElement) throws PersistenceException
  {
    if (!rootElement.getNodeName().equals(STUDENT_INFO_LAYOUT))
      throw new IllegalArgumentException();

    GradebookStudentInfoLayout layout = new GradebookStudentInfoLayout();
    layout.setId(loadId(layout.getDataType(), rootElement));
    layout.setAttributeName(XmlUtil.getValueElementValue(rootElement, ATTRIBUTE_NAME));
    layout.setVisible(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, ISVISIBLE), layout.isVisible()));
    layout.setPosition(XmlUtil.parseInteger(XmlUtil.getValueElementValue(rootElement, POSITION)));

    return layout;
  }

  /**
   * Builds a calculated-column formula from its target item id, its JSON text and an alias map.
   */
  private CumulativeGradingFormula loadFormula(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    if(!rootElement.getNodeName().equals(FORMULA))
      throw new IllegalArgumentException();

    CumulativeGradingFormula formula = new CumulativeGradingFormula();
    formula.setId(loadId(formula.getDataType(), rootElement));
    formula.setItemId(XmlUtil.parseId(_pm.getContainer(), GradableItem.DATA_TYPE, XmlUtil.getValueElementValue(rootElement, GRADABLE_ITEM_ID)));
    formula.setJsonFormula(XmlUtil.getElementValue(rootElement, JSON_TEXT));

    // Aliases
    Element aliasesElement = XmlUtil.getFirstNamedElement(rootElement, ALIASES, false);
    if (aliasesElement != null)
    {
      String alias, strId;
      Id id;
      Container c = _pm.getContainer();
      Map<String, Id> aliases = formula.getAliases();
      NodeList entryNodeList = aliasesElement.getChildNodes();
      for (int i = 0; i < entryNodeList.getLength(); i++)
      {
        Node node = entryNodeList.item(i);
        // Each ALIAS needs a name plus one id field matching EXTERNAL_ID_PATTERN, tried in the
        // order item, category, grading period, and the first match decides the id's type.
        // Example: GRADABLE_ITEM_ID "x" with CATEGORYID "_3_1" gives a category id. If none
        // matches, IllegalArgumentException carries the alias name and ends the load.
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(ALIAS))
        {
          alias = XmlUtil.getValueElementValue((Element)node, NAME);
          if((strId = XmlUtil.getValueElementValue((Element)node, GRADABLE_ITEM_ID)) != null &&
             EXTERNAL_ID_PATTERN.matcher(strId).matches())
          {
            id = XmlUtil.parseId(c, GradableItem.DATA_TYPE, strId);
          }
          else if((strId = XmlUtil.getValueElementValue((Element)node, CATEGORYID)) != null &&
                  EXTERNAL_ID_PATTERN.matcher(strId).matches())
          {
            id = XmlUtil.parseId(c, GradebookType.DATA_TYPE, strId);
          }
          else if((strId = XmlUtil.getValueElementValue((Element)node, GRADING_PERIODID)) != null &&
                  EXTERNAL_ID_PATTERN.matcher(strId).matches())
          {
            id = XmlUtil.parseId(c, GradingPeriod.DATA_TYPE, strId);
          }
          else 
            throw new IllegalArgumentException(alias);

          // Entries go into the map returned by getAliases. A repeated alias name replaces the
          // earlier entry, following the Map.put contract.
          aliases.put(alias, id);
        }
      }
    }

    return formula;
  }

  // Load gradebook custom view information
  private GradebookCustomView loadCustomView(Element rootElement) throws IllegalArgumentException, PersistenceException
  {
    // Builds a custom view from its title, texts, type and flags, plus aliases that may also name
    // groups and course memberships.
    if(!rootElement.getNodeName().equals(CUSTOM_VIEW))
      throw new IllegalArgumentException();

    GradebookCustomView view = new GradebookCustomView();
    view.setId(loadId(view.getDataType(), rootElement));
    view.setTitle(XmlUtil.getValueElementValue(rootElement, TITLE));
    view.setDescription(XmlUtil.getElementValue(rootElement, DESCRIPTION));
    view.setJsonText(XmlUtil.getElementValue(rootElement, JSON_TEXT));
    // The view type is decoded by getSmartViewTypeByValue, which returns CUSTOM for any value
    // other than "S".
    view.setViewType(getSmartViewTypeByValue(XmlUtil.getValueElementValue(rootElement, VIEW_TYPE)));
    view.setFavorite(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, FAVORITE)));
    view.setHasUserIds(XmlUtil.parseBoolean(XmlUtil.getValueElementValue(rootElement, CONTAINS_USERIDS)));

    // Aliases
    Element aliasesElement = XmlUtil.getFirstNamedElement(rootElement, ALIASES, false);
    if (aliasesElement != null)
    {
      String alias, strId;
      Id id;
      Container c = _pm.getContainer();
      Map<String, Id> aliases = view.getAliases();
      NodeList entryNodeList = aliasesElement.getChildNodes();
      for (int i = 0; i < entryNodeList.getLength(); i++)
      {
        Node node = entryNodeList.item(i);
        // The same alias rule as in loadFormula applies, with two more id kinds tried after the
        // grading period: group, then course membership.
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(ALIAS))
        {
          alias = XmlUtil.getValueElementValue((Element)node, NAME);
          if((strId = XmlUtil.getValueElementValue((Element)node, GRADABLE_ITEM_ID)) != null &&
             EXTERNAL_ID_PATTERN.matcher(strId).matches())
          {
            id = XmlUtil.parseId(c, GradableItem.DATA_TYPE, strId);
          }
          else if((strId = XmlUtil.getValueElementValue((Element)node, CATEGORYID)) != null &&
                  EXTERNAL_ID_PATTERN.matcher(strId).matches())
          {
            id = XmlUtil.parseId(c, GradebookType.DATA_TYPE, strId);
          }
          else if((strId = XmlUtil.getValueElementValue((Element)node, GRADING_PERIODID)) != null &&
                  EXTERNAL_ID_PATTERN.matcher(strId).matches())
          {
            id = XmlUtil.parseId(c, GradingPeriod.DATA_TYPE, strId);
          }
          else if((strId = XmlUtil.getValueElementValue((Element)node, GROUP_ID)) != null &&
                  EXTERNAL_ID_PATTERN.matcher(strId).matches())
          {
            id = XmlUtil.parseId(c, Group.DATA_TYPE, strId);
          }
          else if((strId = XmlUtil.getValueElementValue((Element)node, COURSEMEMBERSHIPID)) != null &&
                  EXTERNAL_ID_PATTERN.matcher(strId).matches())
          {
            id = XmlUtil.parseId(c, CourseMembership.DATA_TYPE, strId);
          }
          else
            throw new IllegalArgumentException(alias);

          aliases.put(alias, id);
        }
      }
    }

    return view;
  }

  /**
   * Maps "C" to CUSTOM and "S" to SYSTEM; any other value, null included, also gives CUSTOM.
   * Example: a lower-case "s" gives CUSTOM, because the comparison is case-sensitive.
   */
  public GradebookCustomView.SmartViewType getSmartViewTypeByValue(String valueStr)
  {
    if("C".equals(valueStr))
      return GradebookCustomView.SmartViewType.CUSTOM;
    else if("S".equals(valueStr))
      return GradebookCustomView.SmartViewType.SYSTEM;
    else
      return GradebookCustomView.SmartViewType.CUSTOM;
  }
}
