/*
 * Reads a GB5-format gradebook XML document into a new in-memory Gradebook for an existing course.
 * The public load first fills a per-call State with the course, its existing gradebook, the
 * existing categories whose titles appear in TYPE_MAP (keyed by display name), and the default
 * score and text grading schemas. The private load then walks the ENTRY children of the GRADEBOOK
 * root and turns each into a GradableItem. When user data is included, it also turns each GRADE
 * under that entry's GRADES into a grade detail, a completed attempt and a course-user link. Every
 * new object receives a fresh XmlId.
 */
package blackboard.persist.gradebook.impl.bb5;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.XmlId;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.BaseXmlLoader;
import blackboard.platform.gradebook2.AttemptStatus;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookType;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.impl.FullAttempt;
import blackboard.platform.gradebook2.integration.Gradebook;
import blackboard.platform.gradebook2.integration.GradebookXmlDef;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Gradebook5XmlLoaderImpl extends BaseXmlLoader implements GradebookXmlDef, Gradebook5XmlLoader
{
  
  public Gradebook5XmlLoaderImpl()
  {
    super();
  }
  
  
  /**
   * TYPE_MAP turns existing category titles, which are written without spaces and end in ".name",
   * into the names used in TYPE values. ITEM_TYPE_MAP redirects two item types to another
   * category's name.
   */
  private static final Map<String, String> TYPE_MAP;
  private static final Map<String, String> ITEM_TYPE_MAP;
  static
  {
    Map<String, String> map = new HashMap<String, String>();
    
    // GB5 Catgories, without spaces, with .name appended
    map.put("Assignment.name", "Assignment");
    map.put("Attendance.name", "Attendance");
    map.put("Essay.name", "Essay");
    map.put("Exam.name", "Exam");
    map.put("ExtraCredit.name", "Extra Credit");
    map.put("FinalExam.name", "Final Exam");
    map.put("FinalGrade.name", "Final Grade");
    map.put("GroupProject.name", "Group Project");
    map.put("Homework.name", "Homework");
    map.put("Journal.name", "Journal");
    map.put("Lab.name", "Lab");
    map.put("MidtermExam.name", "Midterm Exam");
    map.put("MidtermGrade.name", "Midterm Grade");
    map.put("Other.name", "Other");
    map.put("Paper.name", "Paper");
    map.put("Presentation.name", "Presentation");
    map.put("ProblemSet.name", "Problem Set");
    map.put("Quiz.name", "Quiz");
    map.put("Survey.name", "Survey");
    
    TYPE_MAP = Collections.unmodifiableMap(map);
    
    map = new HashMap<String, String>();
    
    // GB5 Item Type to GB2 Catgory Name
    map.put("Final Grade", "Final Exam");
    map.put("Midterm Grade", "Midterm Exam");
    
    ITEM_TYPE_MAP = Collections.unmodifiableMap(map);
  }
  
  /**
   * Holds everything for one load call, so the loader itself keeps no per-call data in its own
   * fields.
   */
  private static final class State
  {
    private boolean _includeUserData;
    private Course _course;
    private Gradebook _newGradebook;
    private Gradebook _existingGradebook;
    private Map<String, GradebookType> _categories = new HashMap<String, GradebookType>();
    private GradingSchema _defaultScoreSchema;
    private GradingSchema _defaultTextSchema;    
  }
  
  public Gradebook load(InputStream is, boolean includeUserData, String courseId)
  throws PersistenceException
  {
    State state = new State();
    
    state._includeUserData = includeUserData;
    state._course = CourseDbLoader.Default.getInstance().loadByCourseId(courseId);
    state._existingGradebook = Gradebook.getInstance(state._course.getId(), false);
    // Example: a category titled "FinalExam.name" is registered under "Final Exam". Titles missing
    // from TYPE_MAP are not registered, so items of those types get no category.
    for(GradebookType type : state._existingGradebook.getTypes())
    {
      String title = type.getTitle();
      if(TYPE_MAP.containsKey(title))
      {
        state._categories.put(TYPE_MAP.get(title), type);
      }
    }
    // Only schemas that are not user-defined are considered. If several share a scale type, the
    // last one iterated is kept, and other scale types are ignored.
    for(GradingSchema gs : state._existingGradebook.getGradingSchemas())
    {
      if(!gs.isUserDefined())
      {
        switch(gs.getScaleType())
        {
          case SCORE :
            state._defaultScoreSchema = gs;
            break;
          case TEXT :
            state._defaultTextSchema = gs;
            break;
        }
      }
    }
    // Both defaults are required: every item starts on the score schema and switches to the text
    // schema when a score is not numeric.
    if(state._defaultScoreSchema == null || state._defaultTextSchema == null)
    {
      throw new IllegalStateException();
    }
    
    state._newGradebook = new Gradebook();
    
    // A PersistenceException is rethrown as is. Any other failure, such as an XML parse error, a
    // bad MAXSCORE or a wrong root element, is wrapped in a PersistenceException.
    try
    {
      return load(XmlUtil.createDocFromInputStream(is).getDocumentElement(), state);
    }
    catch(PersistenceException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new PersistenceException(e);
    }
  }
  
  private Gradebook load(Element rootElement, State state)
  throws PersistenceException
  {
    if(!rootElement.getNodeName().equals("GRADEBOOK"))
    {
      throw new IllegalArgumentException();
    }
    
    state._newGradebook.setCourseId(state._course.getId());
    // The new gradebook receives the existing types and schemas, so the category and schema ids
    // set on items point to entries that are present in it.
    state._newGradebook.getTypes().addAll(state._existingGradebook.getTypes());
    state._newGradebook.getGradingSchemas().addAll(state._existingGradebook.getGradingSchemas());
    
    NodeList odNodeList = rootElement.getChildNodes();
    
    for( int i=0; i < odNodeList.getLength(); i++ )
    {
      Node node = odNodeList.item(i);
      
      // Whitespace text, comments and elements other than ENTRY are skipped.
      if( node.getNodeType() != Node.ELEMENT_NODE ||
          !node.getNodeName().equals("ENTRY") )
      {
        // Skip stray nodes
        continue;
      }
      
      GradableItem item = loadItem((Element)node, state);
      // The item id is captured so that every grade detail read below is attached to this item.
      final Id itemId = item.getId();
      state._newGradebook.addGradableItem(item);
      
      if(state._includeUserData)
      {
        // The GRADES element is searched under this ENTRY, so each entry reads only its own
        // grades.
        Element outcomesElement = XmlUtil.getFirstNamedElement((Element)node, "GRADES", false);
        
        if(outcomesElement != null)
        {
          NodeList ocNodeList = outcomesElement.getChildNodes();
          
          for( int j=0; j < ocNodeList.getLength(); j++ )
          {
            Node ocNode = ocNodeList.item(j);
            
            if( ocNode.getNodeType() != Node.ELEMENT_NODE ||
                !ocNode.getNodeName().equals("GRADE") )
            {
              // Skip stray nodes
              continue;
            }
            
            // The grade detail id links the detail, its attempt and its user inside the new
            // gradebook.
            final GradeDetail gd = loadGradeDetails((Element) ocNode);
            final Id gdId = gd.getId();
            state._newGradebook.addGradeDetail(itemId, gd);
            
            // create an attempt
            final FullAttempt attempt = loadAttempt((Element) ocNode);
            state._newGradebook.addAttempt(gdId, attempt);
            // The raw SCORE text is always kept as the grade. Example: "85.5" also sets a numeric
            // score of 85.5, while "A" throws NumberFormatException and moves the whole item to
            // the default text schema, even if its other grades are numeric.
            String grade = XmlUtil.getValueElementValue((Element) ocNode, "SCORE");
            attempt.setGrade(grade);
            try
            {
              attempt.setScore(Float.parseFloat(grade));
            }
            catch(NumberFormatException e)
            {
              item.setGradingSchemaId(state._defaultTextSchema.getId());
            }
            
            // USERID is parsed into a User-typed Id through the persistence container.
            state._newGradebook.addCourseUser(gd.getId(), XmlUtil.parseId(_pm.getContainer(),
                User.DATA_TYPE, XmlUtil.getValueElementValue((Element) ocNode, "USERID")));
          }
        }
      }
    }
    
    return state._newGradebook;
  }

  private GradableItem loadItem(Element rootElement, State state)
  throws IllegalArgumentException
  {
    if(!rootElement.getNodeName().equals("ENTRY"))
    {
      throw new IllegalArgumentException();
    }
    
    final GradableItem item = new GradableItem();
    String strTemp;
    
    // The item receives a fresh XmlId, not an id taken from the document.
    item.setId(XmlId.newId(GradableItem.DATA_TYPE));

    item.setTitle(XmlUtil.getValueElementValue(rootElement, "NAME"));
    // MAXSCORE must parse as a float, otherwise the NumberFormatException ends the whole load as a
    // PersistenceException.
    item.setPoints(Float.parseFloat(XmlUtil.getValueElementValue(rootElement, "MAXSCORE")));
    item.setVisibleToStudents(XmlUtil.parseBoolean(
        XmlUtil.getValueElementValue(rootElement, "ISAVAILABLE"), item.isVisibleToStudents()));
    strTemp = XmlUtil.getValueElementValue(rootElement, "EXTERNALREF");
    // Empty EXTERNALREF, HANDLERURL and ANALYSISURL values are stored as null rather than as empty
    // strings.
    item.setLinkId(StringUtil.isEmpty(strTemp) ? null : strTemp);
    strTemp = XmlUtil.getValueElementValue(rootElement, "HANDLERURL");
    item.setExternalAttemptHandlerUrl(StringUtil.isEmpty(strTemp) ? null : strTemp);
    strTemp = XmlUtil.getValueElementValue(rootElement, "ANALYSISURL");
    item.setExternalAnalysisUrl(StringUtil.isEmpty(strTemp) ? null : strTemp);
    
    Element datesElement = XmlUtil.getFirstNamedElement(rootElement, "DATES", false);
    // DATES is optional, and without it the item's added and modified dates are not set here.
    if(datesElement != null)
    {
      item.setDateAdded(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, "CREATED")));
      item.setDateModified(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, "UPDATED"),
          item.getDateAdded()));
    }
    
    String type = XmlUtil.getValueElementValue(rootElement, "TYPE");
    // The type goes through ITEM_TYPE_MAP first: "Final Grade" becomes "Final Exam" and finds the
    // category registered under that name. An unknown type leaves the category unset.
    GradebookType gbType = state._categories.get(ITEM_TYPE_MAP.containsKey(type) ? ITEM_TYPE_MAP.get(type) : type);
    
    if(gbType != null)
    {
      item.setCategoryId(gbType.getId());
    }
    // Every item starts on the default score schema, and the grade loop may later switch it to the
    // text schema.
    item.setGradingSchemaId(state._defaultScoreSchema.getId()); 
    
    return item;
  }
  
  private GradeDetail loadGradeDetails(Element rootElement)
  throws IllegalArgumentException
  {
    if(!rootElement.getNodeName().equals("GRADE"))
    {
      throw new IllegalArgumentException();
    }
    
    // The detail carries nothing from the element except that it is a GRADE, and receives a fresh
    // id.
    final GradeDetail gd = new GradeDetail();
    gd.setId(XmlId.newId(GradeDetail.DATA_TYPE));
    
    return gd;
  }
  
  private FullAttempt loadAttempt(Element rootElement)
  throws IllegalArgumentException
  {
    if(!rootElement.getNodeName().equals("GRADE"))
    {
      throw new IllegalArgumentException();
    }
    
    final FullAttempt attempt = new FullAttempt();
    attempt.setId(XmlId.newId(FullAttempt.DATA_TYPE));
    // Every imported attempt is marked completed, whatever the source data holds.
    attempt.setStatus(AttemptStatus.COMPLETED);

    // Any exception while reading the dates is ignored, so a missing DATES element or a bad
    // CREATED value leaves the attempt date unset.
    try
    {
      Element datesElement = XmlUtil.getFirstNamedElement(rootElement, "DATES", false);
      attempt.setAttemptDate(XmlUtil.parseDate(XmlUtil.getValueElementValue(datesElement, "CREATED")));
    }
    catch(Exception e) {}
    
    return attempt;
  }
}
