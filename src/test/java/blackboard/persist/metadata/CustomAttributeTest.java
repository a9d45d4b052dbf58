/*
 * Creates custom attribute definitions for the course data type through the creation service and
 * checks them through the definition manager. The value test sets an attribute on a new course
 * before persisting it, reloads the course and reads the value back, deleting the definition in a
 * finally block; the enumerated test checks that the definition reloads as an enumerated one
 * before deleting it. The last test uses a definition built only in memory.
 */
package blackboard.persist.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.Course;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.metadata.impl.BasePropertyDefinition;
import blackboard.persist.metadata.impl.EnumeratedAttributeDefinitionImpl;
import blackboard.persist.metadata.service.AttributeDefinitionManager;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;
import blackboard.persist.metadata.service.CustomAttributeCreationManager;
import blackboard.platform.BbServiceManager;
import blackboard.platform.TestProgram;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * A custom attribute is defined for the course entity and is then known to the attribute definitions; a course
 * stores and loads its value, and a deleted attribute is no longer listed.
 */
public class CustomAttributeTest
{
  /**
   * Collects the names of all custom definitions for Course, so a test can check whether its
   * attribute is listed.
   */
  private static Set<String> names(AttributeDefinitionManager definitions)
  {
    Set<String> names = new HashSet<String>();
    for (PropertyAttributeDefinition definition : definitions.getCustomDefinitions(Course.DATA_TYPE))
    {
      names.add(definition.getName());
    }
    return names;
  }

  @Test
  public void defineCustomCourseAttribute() throws Exception
  {
    TestProgram.start();
    // The modulo keeps at most five digits, so the name stays short while varying between runs.
    String name = "COLOUR_" + Long.toString(System.nanoTime() % 100000);
    CustomAttributeCreationManager mgr =
        (CustomAttributeCreationManager) BbServiceManager.lookupService(CustomAttributeCreationManager.class);
    mgr.createCustomDefinition(name, "Colour", Course.DATA_TYPE,
        PropertyAttributeDefinition.ValueType.ShortString, "A colour", false, false, true);
    AttributeDefinition def = AttributeDefinitionManagerFactory.getInstance().getDefinition(Course.DATA_TYPE, name);
    assertEquals(name, def.getName());
  }

  @Test
  public void courseStoresCustomAttributeValue() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    // The last nine digits of the nanosecond time make the name differ between runs.
    String name = "ROOM" + suffix.substring(suffix.length() - 9);
    CustomAttributeCreationManager creation =
        (CustomAttributeCreationManager) BbServiceManager.safeLookupService(CustomAttributeCreationManager.class);
    AttributeDefinitionManager definitions = AttributeDefinitionManagerFactory.getInstance();
    PropertyAttributeDefinition room = creation.createCustomDefinitionWritable(name, "Room", Course.DATA_TYPE,
        PropertyAttributeDefinition.ValueType.ShortString, "Room of the course", false, false, true);
    // The definition is deleted in finally so a failed assert does not leave it defined.
    try
    {
      assertTrue(names(definitions).contains(name));
      Course course = new Course();
      course.setCourseId("A" + suffix);
      course.setBatchUid("A" + suffix);
      course.setTitle("Course with a room");
      // The value is set before persisting, so it is saved along with the course.
      room.setValue(course, "B-12");
      CourseDbPersister.Default.getInstance().persist(course);
      // The course is reloaded from the database, so the value read comes from storage, not the
      // object set above.
      assertEquals("B-12", room.getValue(CourseDbLoader.Default.getInstance().loadById(course.getId())));
    }
    finally
    {
      creation.deleteAttributeDefinition(room);
    }
    assertFalse(names(definitions).contains(name));
  }

  @Test
  public void enumeratedCourseAttributeIsDefinedLoadedAndDeleted() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    String name = "LEVEL" + suffix.substring(suffix.length() - 9);
    CustomAttributeCreationManager creation =
        (CustomAttributeCreationManager) BbServiceManager.safeLookupService(CustomAttributeCreationManager.class);
    AttributeDefinitionManager definitions = AttributeDefinitionManagerFactory.getInstance();
    EnumeratedAttributeDefinitionImpl level = creation.createEnumeratedDefinition(name, "Level", Course.DATA_TYPE,
        PropertyAttributeDefinition.ValueType.ShortString, "Level of the course", false, false, true);
    AttributeDefinition loaded = definitions.getDefinition(Course.DATA_TYPE, name);
    // Lookup by name returns the enumerated implementation, and its enumerated type refers back to
    // the course data type.
    assertTrue(loaded instanceof EnumeratedAttributeDefinitionImpl);
    assertEquals(Course.DATA_TYPE, ((PropertyAttributeDefinition) loaded).getEnumeratedAttributeType().getEntityDataType());

    creation.deleteAttributeDefinition(level);
    assertFalse(names(definitions).contains(name));
  }

  @Test
  public void customLongAttributeValueIsSetAndRead() throws Exception
  {
    TestProgram.start();
    // This definition is never passed to the creation service; it exists only in memory, and the
    // value goes on the course object alone.
    BasePropertyDefinition visits = new BasePropertyDefinition();
    visits.setName("VISITS");
    visits.setDefinitionType(AttributeDefinition.DefinitionType.Custom);
    visits.setValueType(PropertyAttributeDefinition.ValueType.Long);
    Course course = new Course();
    visits.setValue(course, 42L);
    assertEquals(42L, visits.getValue(course));
  }
}
