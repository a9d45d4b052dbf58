/*
 * Field whose stored value is a course Id but which shows and accepts the course's course ID text:
 * getLoadableId turns typed text into an Id through CourseDbLoader, and getViewableIdentifier
 * turns a stored Id back into text. Size maps to the column count; getMaxLength reports 255.
 */
package blackboard.platform.forms;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.platform.intl.BundleManagerFactory;

public class SelectCourse extends Field implements ILoadableId
{
  private static final long serialVersionUID = 6135889663586278564L;

  private final int _maxLength = 255;

  public SelectCourse()
  {
  }

  /**
   * The value of the attribute is the Id of a course, which is looked up and
   * shown using its course ID.  Because of the course ID, the maximum length is 255.
   * @param def
   */
  public SelectCourse(PropertyAttributeDefinition def)
  {
    if (def.isEnumerated())
      throw new RuntimeException("The number tag cannot accept an enumerated attribute.");
    setIsWritableOverride(!def.isExternal());
    setAttribute(def);
  }

  public int getMaxLength()
  {
    PropertyAttributeDefinition def = (PropertyAttributeDefinition)getAttribute();
    
    def.getValueType();
    
    return 255;
  }

  public Field.FieldType getFieldType()
  {
    return Field.FieldType.SelectCourse;
  }

  public int getSize()
  {
    return getCols();
  }
  
  public void setSize(int n)
  {
    setCols(n);
  }

  @Override
  public Id getLoadableId(String loadableId) throws PersistenceException
  {
    // Loads the course by course ID and returns its Id; a PersistenceException from the loader
    // reaches the caller.
    return CourseDbLoader.Default.getInstance().loadByCourseId(loadableId).getId();
  }

  @Override
  public String getViewableIdentifier(Id theId)
  {
    String retVal = "";
    
    // Null or the unset Id gives an empty string without a lookup; UNSET_ID is matched by
    // reference.
    if(theId == null || theId == Id.UNSET_ID)
    {
      retVal = "";
    } else
    {
      try
      {
        retVal = CourseDbLoader.Default.getInstance().loadById(theId).getCourseId();
      } catch(PersistenceException pe)
      {
        // A failed lookup returns the localized not-found text instead of throwing.
        retVal = BundleManagerFactory.getInstance().getBundle("field").getString("field.loadableid.notfound");
      }
    }
    return retVal;
  }

}
