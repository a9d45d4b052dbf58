/*
 * Creates one course or organization from a parsed batch row. A static block defines the row's
 * columns as attribute definitions keyed by header name, plus a header array ordered by column
 * index. persist reads the row's attributes by those header names and validates the ID. It then
 * picks a menu style, saves the course, and finally adds an optional announcement, category
 * membership and node association. The optional BatchCourseExtraInfo argument supplies the
 * organization flag, template, fallback menu style, announcement creator and nodes. When it is
 * absent, several problems fail the row instead of producing warnings. load and exists look the
 * course up by the first field of the line.
 */
package blackboard.platform.batch.course;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.category.BbCourseCategory;
import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.data.course.ButtonStyle;
import blackboard.data.course.Course;
import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.announcement.AnnouncementDbPersister;
import blackboard.persist.category.CourseCategoryDbLoader;
import blackboard.persist.course.ButtonStyleDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.impl.BasePropertyDefinition;
import blackboard.platform.announcement.service.AnnouncementManagerExFactory;
import blackboard.platform.batch.BatchSuccess;
import blackboard.platform.batch.BatchWarning;
import blackboard.platform.batch.feed.DataRow;
import blackboard.platform.batch.helper.EntityHelper;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.institutionalhierarchy.service.NodeAssociationManagerEx;
import blackboard.platform.institutionalhierarchy.service.NodeManagerExFactory;
import blackboard.platform.institutionalhierarchy.service.ObjectType;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.util.BundleUtil;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for batch course creation.
 */
public class BatchCourseEntityHelper implements EntityHelper
{
  /**
   * Shared by all instances and filled once by the static block. getAttributeDefinitionsMap hands
   * out this same map, so changes made through it affect every helper.
   */
  private static final Map<String,PropertyAttributeDefinition> attrdefs = new HashMap<String, PropertyAttributeDefinition>();

  /**
   * Indexes into headers. The matching names are the keys persist reads with getSafeString and
   * getString, so a renamed header must be renamed in persist too.
   */
  private static final int COURSE_ID_COLUMN                   = 0;
  private static final int COURSE_NAME_COLUMN                 = 1;
  private static final int COURSE_DESCRIPTION_COLUMN          = 2;
  private static final int BUTTON_STYLE_COLUMN                = 3;
  private static final int INITIAL_ANNOUNCEMENT_COLUMN        = 4;
  private static final int ANNOUNCEMENT_TITLE_COLUMN          = 5;
  private static final int COURSE_CATEGORY                    = 6;
  
  /**
   * Must equal the number of addColumn calls: fewer would overflow headers, and more would leave
   * null entries.
   */
  private static final int NUMBER_OF_COLUMNS = 7;
  private static final int KEY_COLUMN = COURSE_ID_COLUMN;
  
  private static final String[] headers = new String[NUMBER_OF_COLUMNS];
  
  static
  {
    // Only Course ID and Course Name are marked system-required, which matches minimumColumns
    // returning 2.
    addColumn(COURSE_ID_COLUMN,             "Course ID",           PropertyAttributeDefinition.ValueType.ShortString, true);
    addColumn(COURSE_NAME_COLUMN,           "Course Name",         PropertyAttributeDefinition.ValueType.MediumString, true);
    addColumn(COURSE_DESCRIPTION_COLUMN,    "Course Description",  PropertyAttributeDefinition.ValueType.UnlimitedString, false);
    addColumn(BUTTON_STYLE_COLUMN,          "Button Style/Color",  PropertyAttributeDefinition.ValueType.ShortString, false);
    addColumn(INITIAL_ANNOUNCEMENT_COLUMN,  "Initial Announcement", PropertyAttributeDefinition.ValueType.UnlimitedString, false);
    addColumn(ANNOUNCEMENT_TITLE_COLUMN,    "Announcement Title",   PropertyAttributeDefinition.ValueType.MediumString, false);
    addColumn(COURSE_CATEGORY,              "Course Category",      PropertyAttributeDefinition.ValueType.MediumString, false);
  }
  
  /**
   * Registers the definition under its name and also places the name at its column index, keeping
   * headers and attrdefs in step.
   */
  private static void addColumn(int num, String name, PropertyAttributeDefinition.ValueType vt, boolean required) {
    BasePropertyDefinition d = new BasePropertyDefinition();
    d.setName(name);
    d.setValueType(vt);
    d.setSystemRequired(required);
    attrdefs.put(name, d);
    headers[num] = name;
  }
  
  /**
   * @see blackboard.platform.batch.helper.EntityHelper#init()
   */
  public void init()
  {

  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#getFixedHeaderRow()
   */
  public String[] getFixedHeaderRow()
  {
    // Returns a copy so callers cannot change the shared header array.
    return headers.clone();
  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#minimumColumns()
   */
  public int minimumColumns()
  {
    return 2;
  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#variableLineLengthAllowed()
   */
  public boolean variableLineLengthAllowed()
  {  
    return true;
  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#getUniqueAttributeKey()
   */
  public String getUniqueAttributeKey()
  {
    return "Course ID";
  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#load(java.lang.String[], java.lang.Object)
   */
  public Object load(String[] line, Object extras) throws KeyNotFoundException, PersistenceException
  {
    // Treats the first field as the course ID, matching KEY_COLUMN.
    String courseId = line[0];
    
    CourseDbLoader loader = CourseDbLoader.Default.getInstance();
    Course course = loader.loadByCourseId(courseId);
    
    return course;
  }

  /**
   * Accepts only "#" followed by six hex digits. For example, "#1A2b3C" passes, while "#FFF" and
   * "red" fail.
   */
  private boolean validColor( String color )
  {
    // make sure the color seems to be in legit format.  Better to deny a valid
    // one than allow an invalid one...
    if( !color.startsWith("#") )
      return false;
    
    if( color.length() == 7 && color.matches("^#[0-9A-Fa-f]{6}") )
      return true;
    
    return false;
  }
  
  /**
   * A target that is not a BatchCourse returns null. A ValidationException thrown before the
   * persister call means nothing was saved. After the save, problems become warnings and only the
   * last one is returned in place of success, except that an announcement with no extras throws
   * after the course already exists.
   */
  public BatchSuccess persist(Object target, Object obExtras) throws PersistenceException, ValidationException
  {
    BatchWarning warning = null;
    
    if (target instanceof BatchCourse)
    {
      BatchCourse batchCourse = (BatchCourse)target;
      BatchCourseExtraInfo extras = null;
      
      boolean isOrg = false;
      // Without extras, isOrg stays false, no template is used, bad styles throw instead of
      // falling back, and nodes are skipped.
      if( obExtras != null && obExtras instanceof BatchCourseExtraInfo )
      {
        extras = (BatchCourseExtraInfo)obExtras;
        isOrg = extras.isOrganization();
      }
        
      Course course = null;
      
      if (extras != null)
      {
        // If a template is set, its course is used as our source course
        DesignTemplate template = extras.getTemplate();
        if (template != null)
        {
          // The template's course object becomes the base, and the ID, title, description and
          // style set below overwrite its values.
          course = template.getCourseFromTemplate();
        }
      }
      
      if (course == null)
        course = new Course();
      
      if( isOrg )
        course.setServiceLevelType( Course.ServiceLevel.COMMUNITY );
      else
        course.setServiceLevelType( Course.ServiceLevel.DEFAULT );
      
      String courseId = batchCourse.getBbAttributes().getSafeString("Course ID");
      
      String warnMsg = null;
      
      // course id may not contain reserved or invalid characters
      if( !courseId.matches("[a-zA-Z0-9_.-]+"))
      {        
        // Builds a suggestion by replacing every disallowed character, so "BIO 101!" suggests
        // "BIO_101_".
        String suggest = courseId.replaceAll("[^a-zA-Z0-9_.-]", "_");
        warnMsg = BundleManagerFactory.getInstance().getBundle( "batch_tools").getString("batch.invalid.characters.in.id", new Object[]{ courseId, suggest });
        throw new ValidationException( warnMsg );
      }
      
      // if a conflicting CS home exists, skip the create with an error message
      try
      {
        // The catch below also traps the ValidationException thrown here and rethrows one with the
        // same message, so the existing-home message still reaches the caller.
        if( ContentSystemServiceExFactory.getInstance().getSecurityManagerEx().assertCourseCSHomeExists( courseId ))
        {
          warnMsg = BundleManagerFactory.getInstance().getBundle( "batch_tools").getString("batch.destination.existing.cshome", courseId);
          throw new ValidationException( warnMsg );
        }
      }
      catch( Exception e ) { throw new ValidationException( e.getMessage() ); }
    
      course.setCourseId( courseId );
      course.setDescription( batchCourse.getBbAttributes().getSafeString("Course Description") );
      course.setTitle( batchCourse.getBbAttributes().getSafeString("Course Name") );
      
      // The style is either "foreground/background" colors or a button style name or description
      String buttonStyle = batchCourse.getBbAttributes().getString("Button Style/Color");
      
      // A null style with no extras leaves the course's nav settings as they are, for example
      // those from a template course.
      if( StringUtil.isEmpty( buttonStyle ) && extras != null )
      {
        setDefaultCourseMenuStyle(extras, course);
      }      
      else if( buttonStyle != null )
      {
        // Splits at the first slash, so "#000000/#FFFFFF" gives fg "#000000" and bg "#FFFFFF".
        int slash = buttonStyle.indexOf('/');
        if( slash != -1 )
        {
          // try character-encoded 
          String fg = buttonStyle.substring( 0, slash );
          String bg = buttonStyle.substring( slash + 1  );
          if( !validColor(fg) || !validColor(bg) )
          {
            String msg = BundleManagerFactory.getInstance().getBundle("course").getString( "button.error.color.new", new Object[]{ buttonStyle, course.getCourseId() });
            // With extras, an invalid color falls back to the default menu style and records a
            // warning. Without extras, the row fails.
            if( extras != null )
            {
              setDefaultCourseMenuStyle(extras, course);
              msg = BundleManagerFactory.getInstance().getBundle( "batch_tools" ).getString( "batch.course.invalid.style", new Object[]{ msg });
              warning = new BatchWarning( msg );
            }
            else
            {
              throw new ValidationException( msg );
            }
            
          }
          else
          {
            course.setNavStyle( Course.NavStyle.TEXT );
            course.setNavColorBg( bg );
            course.setNavColorFg( fg );
          }
        }
        else
        {
          ButtonStyle style = null;
          
          // try loading by name
          ButtonStyleDbLoader loader = ButtonStyleDbLoader.Default.getInstance();
          
          try
          {
            // Any lookup exception is ignored and treated as not found, which leads to the
            // description search.
            style = loader.loadByNameAndShape( buttonStyle, ButtonStyle.Shape.ROUNDED_CORNERS );
          }
          catch( Exception e ){}

          if( style == null )
          {
            try
            {
              // search by description
              List <ButtonStyle> styles = loader.loadByTypeAndShapeAndDescriptionFilter( ButtonStyle.Type.SOLID, ButtonStyle.Shape.ROUNDED_CORNERS, buttonStyle );
              if( styles == null || styles.size() == 0 )
                styles = loader.loadByTypeAndShapeAndDescriptionFilter( ButtonStyle.Type.STRIPED, ButtonStyle.Shape.ROUNDED_CORNERS, buttonStyle );
              
              if( styles == null || styles.size() == 0 )
                styles = loader.loadByTypeAndShapeAndDescriptionFilter( ButtonStyle.Type.PATTERN, ButtonStyle.Shape.ROUNDED_CORNERS, buttonStyle );
              
              if( styles != null && styles.size() > 0 )
                style = styles.get(0);
            }
            catch( Exception ex ){}
          }
          
          if( style == null  )
          {
            String msg = BundleManagerFactory.getInstance().getBundle("course").getString( "button.error.style.new", new Object[]{ buttonStyle, course.getCourseId() });
            if(extras != null )
            {
              setDefaultCourseMenuStyle(extras, course);;
              msg = BundleManagerFactory.getInstance().getBundle( "batch_tools" ).getString( "batch.course.invalid.style", new Object[]{ msg });
              warning = new BatchWarning(msg);
            }
            else
            {
              throw new ValidationException( msg );
            }
            
          }
          else
          {
            course.setNavStyle( Course.NavStyle.BUTTON );
            course.setButtonStyle( style );
          }
        }
      }
      
      // save the course now so it has an id for the processing that follows
      
      CourseDbPersister persister = CourseDbPersister.Default.getInstance();
      // Saved before the steps that follow, because the announcement, category and node
      // association all need course.getId().
      persister.persist( course );

      // create the initial announcement if there is one

      String annTitle = batchCourse.getBbAttributes().getString("Announcement Title");
      String ann = batchCourse.getBbAttributes().getString("Initial Announcement");
      
      // Both the title and the body are needed, and either one alone is ignored. With both present
      // but no extras, the row fails even though the course is already saved.
      if( annTitle != null && ann != null )
      {
        if( extras == null )
          throw new ValidationException();
        
        Announcement announcement = new Announcement();
        announcement.setCourseId( course.getId() );
        announcement.setTitle( annTitle );
        announcement.setBody( new FormattedText(ann, FormattedText.Type.DEFAULT ));
        announcement.setCreatorUserId( extras.getCreatorId() );
        // Places the announcement at the course's next order number.
        announcement.setPosition( AnnouncementManagerExFactory.getInstance().getNextOrderNum( course.getId() ));
        
        AnnouncementDbPersister annPersister = AnnouncementDbPersister.Default.getInstance();
        annPersister.persistSimple( announcement, null );
      }
      
      // Assign course to a category ONLY if the course category attribute is set.
      // NOTE: An unknown category only produces a warning.
   
      String sel_courseCategory = batchCourse.getBbAttributes().getString("Course Category");

      // A category title that raises KeyNotFoundException adds a warning. A null result is
      // silently skipped.
      if (sel_courseCategory != null && sel_courseCategory.length() > 0 )
      {
         try
         {
           BbCourseCategory courseCategory  = CourseCategoryDbLoader.Default.getInstance().loadByTitle(sel_courseCategory);
           
           if (courseCategory != null)
           {
             BbCourseCategoryMembership catMember = new BbCourseCategoryMembership();
             catMember.setCourseId(course.getId());
             catMember.setCategoryId(courseCategory.getId());
             catMember.persist();
           }
         }
         catch (KeyNotFoundException k)
         {
           warnMsg = BundleManagerFactory.getInstance().getBundle( "batch_tools" ).getString( "batch.category.bad_record", new Object[]{ sel_courseCategory });
           // Each later warning replaces any earlier one, so a category warning hides a style
           // warning.
           warning  = new BatchWarning(warnMsg);
         }
      }
    
      // Multi-org
      if( extras != null )
      {
        NodeAssociationManagerEx assocManager = NodeManagerExFactory.getAssociationManagerEx();
        List<Id> nodeIdList = extras.getNodes();
  
        if ( CollectionUtils.notEmpty( nodeIdList ) )
        {
          try
          {
            // Associates only when there is exactly one node. With more, nothing is associated and
            // a warning is recorded.
            if( nodeIdList.size() == 1 )
            {
              ObjectType ot = extras.isOrganization() ? ObjectType.Organization : ObjectType.Course;
              assocManager.associateToNodes( course.getId(), ot, nodeIdList );
            }
            else
            {
              warnMsg = BundleUtil.getFormattedMessage( "batch_tools", "batch.nodes.error.only.one.node" );
              warning  = new BatchWarning(warnMsg);
            }
          }
          catch( Exception e )
          {
            warnMsg = BundleUtil.getFormattedMessage( "batch_tools", "batch.nodes.error", course.getId(), nodeIdList, e.toString() );
            warning  = new BatchWarning(warnMsg);
          }
        }
      }
    
      // A BatchSuccess is built only when no step produced a warning.
      if( warning == null )
      {
        String msg = BundleManagerFactory.getInstance().getBundle("batch_tools").getString( "batch.create.course.success", new Object[]{ course.getCourseId()});
        BatchSuccess success = new BatchSuccess(msg);
        return success;
      }
    }
    
    return warning;
  }

  /**
   * "BUTTON" loads the style by the name, shape and type held in extras, and lookup failures
   * propagate out of persist. Any other value uses the extras' colors as given, without validColor
   * checks.
   */
  private void setDefaultCourseMenuStyle(BatchCourseExtraInfo extras, Course course) throws PersistenceException, KeyNotFoundException
  {
    if( "BUTTON".equals( extras.getMenuNavStyle() ) )
    {
      course.setNavStyle(Course.NavStyle.BUTTON);
      
      ButtonStyleDbLoader loader = ButtonStyleDbLoader.Default.getInstance();
      ButtonStyle style = loader.loadByNameAndShapeAndType( extras.getButtonStyleName(), 
                                                            ButtonStyle.Shape.fromPathComponent( extras.getButtonShape() ),
                                                            ButtonStyle.Type.fromPathComponent( extras.getButtonType() ));
      course.setButtonStyle( style );
    }
    else
    {
      course.setNavStyle( Course.NavStyle.TEXT );
      course.setNavColorBg( extras.getBgColor() );
      course.setNavColorFg( extras.getTextColor());  
    }
  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#remove(java.lang.String[], java.lang.Object)
   */
  public BatchSuccess remove(String[] line, Object extras)
  {
    // Removal is not handled here and always reports null. previewRemove below does the same.
    return null;
  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#previewRemove(java.lang.String[], java.lang.Object)
   */
  public BatchSuccess previewRemove(String[] line, Object extras)
  {
    return null;
  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#exists(java.lang.String[], java.lang.Object)
   */
  public boolean exists(String[] line, Object extras)
  {
    try
    {
      // A load failure is reported as the course not existing.
      String courseId = line[0];
      
      CourseDbLoader loader = CourseDbLoader.Default.getInstance();
      boolean exists = loader.doesCourseIdExist(courseId);
      
      return exists;
    }
    catch( PersistenceException e )
    {
      return false;
    }    
  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#getAttributeDefinitions()
   */
  public List<PropertyAttributeDefinition> getAttributeDefinitions()
  {
    List<PropertyAttributeDefinition> list = new ArrayList<PropertyAttributeDefinition>();
    // A fresh list on each call, ordered by HashMap iteration rather than by column.
    list.addAll( attrdefs.values() );
    return list;
  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#getAttributeDefinitionsMap()
   */
  public Map<String, PropertyAttributeDefinition> getAttributeDefinitionsMap()
  {
    return attrdefs;
  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#isUniqueAttributeKeyExists()
   */
  public boolean isUniqueAttributeKeyExists()
  {
    return true;
  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#getKeyColumn()
   */
  public int getKeyColumn()
  {
    return KEY_COLUMN;
  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#getKeyColumnId(java.lang.String[])
   */
  public String getKeyColumnId(String[] line)
  {
    // The first field, the same column as KEY_COLUMN.
    return line[0];
  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#getDefaultValue(blackboard.platform.batch.feed.DataRow, blackboard.persist.metadata.PropertyAttributeDefinition)
   */
  public String getDefaultValue(DataRow row, PropertyAttributeDefinition def)
  {
    // No defaults are supplied for missing values. The symbolic-reference mappers below likewise
    // return null.
    return null;
  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#getSupportedAttributes()
   */
  public List<PropertyAttributeDefinition> getSupportedAttributes()
  {
    return getAttributeDefinitions();
  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#processKeyColumn(java.lang.String[], java.util.Map)
   */
  public void processKeyColumn(String[] header, Map<String, PropertyAttributeDefinition> defMap)
  {

  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#mapFromSymbolicReference(java.lang.String, blackboard.persist.metadata.PropertyAttributeDefinition)
   */
  public Id mapFromSymbolicReference(String key, PropertyAttributeDefinition def)
  {
    return null;
  }

  /**
   * @see blackboard.platform.batch.helper.EntityHelper#mapToSymbolicReference(blackboard.persist.Id, blackboard.persist.metadata.PropertyAttributeDefinition)
   */
  public String mapToSymbolicReference(Id id, PropertyAttributeDefinition def)
  {
    return null;
  }
}
