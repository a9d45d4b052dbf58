package blackboard.persist.metadata;

import static org.junit.Assert.assertEquals;

import blackboard.data.course.Course;
import blackboard.persist.metadata.service.AttributeDefinitionManagerFactory;
import blackboard.persist.metadata.service.CustomAttributeCreationManager;
import blackboard.platform.BbServiceManager;
import blackboard.platform.TestProgram;

import org.junit.Test;

/**
 * Job 7: a custom attribute is defined for the course entity and is then known to the attribute definitions.
 */
public class CustomAttributeTest
{
  @Test
  public void defineCustomCourseAttribute() throws Exception
  {
    TestProgram.start();
    String name = "COLOUR_" + Long.toString(System.nanoTime() % 100000);
    CustomAttributeCreationManager mgr =
        (CustomAttributeCreationManager) BbServiceManager.lookupService(CustomAttributeCreationManager.class);
    mgr.createCustomDefinition(name, "Colour", Course.DATA_TYPE,
        PropertyAttributeDefinition.ValueType.ShortString, "A colour", false, false, true);
    AttributeDefinition def = AttributeDefinitionManagerFactory.getInstance().getDefinition(Course.DATA_TYPE, name);
    assertEquals(name, def.getName());
  }
}
