/*
 * The first test defines a course property attribute and builds a form holding one step with a
 * text field bound to it. It persists the form through FormManager, reloads it by integration key
 * and compares the stored titles and label. It then removes the form and the attribute. The second
 * test fills an empty course form with defaults and checks the labels on its first step.
 */
package blackboard.platform.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.Course;
import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.impl.BasePropertyDefinition;
import blackboard.persist.metadata.service.PropertyAttributeDefinitionDbPersister;
import blackboard.platform.TestProgram;
import blackboard.platform.forms.service.FormManager;
import blackboard.platform.forms.service.FormManagerFactory;

import org.junit.Test;

/**
 * A form for an entity type, with a step holding a text field, is saved and read back.
 */
public class FormSaveLoadTest
{
  @Test
  public void formWithStepsAndFieldsSavedAndLoaded() throws Exception
  {
    TestProgram.start();
    // The field shows a course attribute, so one is defined first.
    BasePropertyDefinition attribute = new BasePropertyDefinition();
    // The nanoTime suffix gives the attribute a new name on each run.
    attribute.setName("test_title_" + System.nanoTime());
    attribute.setLabel("Title");
    attribute.setDescription("Title of the course");
    attribute.setEntityDataType(Course.DATA_TYPE);
    attribute.setValueType(PropertyAttributeDefinition.ValueType.MediumString);
    PropertyAttributeDefinitionDbPersister.Default.getInstance().persist(attribute);

    Form form = new Form();
    form.setTitle("Course request");
    form.setPageHeader("Request a course");
    form.setIntegrationKey("test.course.request");
    form.setEntityKey("course");
    Step step = new Step();
    step.setTitle("Details");
    InputText field = new InputText();
    field.setAttribute(attribute);
    field.setLabel("Title");
    // The field goes into the step before the step goes into the form.
    step.addChild(field);
    form.addStep(step);

    FormManager mgr = FormManagerFactory.getInstance();
    mgr.persistForm(form);

    // The fixed integration key is how the saved form is found again.
    Form loaded = mgr.loadFormByIntegrationKey("test.course.request");
    assertEquals("Course request", loaded.getPersistentTitle());
    assertEquals(1, loaded.getSteps().size());
    Step loadedStep = loaded.getSteps().get(0);
    assertEquals("Details", loadedStep.getPersistentTitle());
    // The first child of the step is the text field added above.
    assertEquals("Title", ((Field) loadedStep.getChildren().get(0)).getPersistentLabel());
    // The form is removed before the attribute that its field uses.
    mgr.removeForm(loaded);
    PropertyAttributeDefinitionDbPersister.Default.getInstance().deleteById(attribute.getId());
  }

  @Test
  public void defaultCourseFormHasTheRequiredFields() throws Exception
  {
    TestProgram.start();
    Form form = new Form();
    // Only the entity key is set; populateDefaultForm supplies the steps and fields checked below.
    form.setEntityKey("course");
    FormManagerFactory.getInstance().populateDefaultForm(form);
    assertEquals("Step 1", form.getSteps().get(0).getPersistentTitle());
    java.util.Set<String> labels = new java.util.HashSet<String>();
    for (Object field : form.getSteps().get(0).getChildren())
    {
      labels.add(((Field) field).getPersistentLabel());
    }
    // Both labels must be present, in any order and beside any other fields.
    assertTrue(labels.contains("Course ID") && labels.contains("Course Name"));
  }
}
