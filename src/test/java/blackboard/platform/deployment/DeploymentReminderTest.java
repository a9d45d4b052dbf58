/*
 * Each test starts the test program and builds an unsaved course survey deployment with
 * surveyDeployment. The reminder tests then persist the deployment and attach a seven-day reminder
 * with weeklyReminder. The first test follows that reminder through sendAutomaticReminders. The
 * second saves a released deployment tied to a course by a criterion and loads it by course id and
 * key. The third deletes the deployment under its reminder and checks that the automatic run still
 * stamps that reminder.
 */
package blackboard.platform.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.course.Course;
import blackboard.platform.TestProgram;
import blackboard.platform.course.CourseEnrollmentTest;
import blackboard.platform.deployment.service.DeploymentCriterion;
import blackboard.platform.deployment.service.DeploymentCriterionType;
import blackboard.platform.deployment.service.DeploymentReminderManagerFactory;
import blackboard.platform.deployment.service.DeploymentReminderResult;
import blackboard.platform.deployment.service.impl.DeploymentCriterionDAO;
import blackboard.platform.deployment.service.impl.DeploymentReminderDAO;
import blackboard.platform.deployment.service.internal.DeploymentDbLoader;
import blackboard.platform.deployment.service.internal.DeploymentDbPersister;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/**
 * A survey deployment is saved and read back, and its repeating reminder comes due; the automatic
 * run stamps it even though the deployment has not started yet.
 */
public class DeploymentReminderTest
{
  @Test
  public void deploymentSavedAndReminderScheduled() throws Exception
  {
    TestProgram.start();
    Deployment deployment = surveyDeployment("Course survey", "survey-1");
    deployment.setSubmittedFeedback(new FormattedText("Thanks", FormattedText.Type.HTML));
    DeploymentDbPersister.Default.getInstance().persist(deployment);
    Deployment loaded = DeploymentDbLoader.Default.getInstance().loadById(deployment.getId());
    assertEquals("Course survey", loaded.getName());
    // surveyDeployment sets no status, and the deployment reads back as Created.
    assertEquals(Deployment.Status.Created, loaded.getStatus());

    weeklyReminder(deployment);
    // The check is at least one, not exactly one, because reminders saved by other tests may be
    // counted too.
    assertTrue(DeploymentReminderDAO.get().getActiveReminders().size() >= 1);

    // The loop keeps the result whose deployment id matches ours; if none matches, ours stays null
    // and the status assertion below throws NullPointerException.
    List<DeploymentReminderResult> results = DeploymentReminderManagerFactory.getInstance().sendAutomaticReminders(true);
    DeploymentReminderResult ours = null;
    for (DeploymentReminderResult result : results)
    {
      if (deployment.getId().equals(result.getDeployment().getId()))
      {
        ours = result;
      }
    }
    // NotDeployed matches the Created status asserted above: the deployment was never deployed.
    assertEquals(DeploymentReminderResult.Status.NotDeployed, ours.getStatus());
    // The reminder carries a last-sent stamp even though nothing was deployed.
    assertNotNull(DeploymentReminderDAO.get().loadByDeployment(deployment).get(0).getLastSent());
    // After the run, none of the active reminders belongs to this deployment, so the stamped
    // reminder has left the active set.
    for (DeploymentReminder active : DeploymentReminderDAO.get().getActiveReminders())
    {
      assertFalse(deployment.getId().equals(active.getDeploymentId()));
    }
  }

  @Test
  public void releasedDeploymentKeepsItsStartDay() throws Exception
  {
    TestProgram.start();
    // The nanoTime key keeps both the course id ("D" + key) and the collection key unique, so the
    // released-deployment query can find exactly one row.
    String key = "survey-" + System.nanoTime();
    Course course = CourseEnrollmentTest.newCourse("D" + key, "Surveyed course");
    Deployment deployment = surveyDeployment("Released survey", key);
    deployment.setStatus(Deployment.Status.Deployed);
    Calendar start = Calendar.getInstance();
    // Calendar.set leaves the milliseconds as they were; only the year and the day are asserted,
    // so that does not matter.
    start.set(2020, Calendar.MARCH, 15, 10, 0, 0);
    deployment.setStartDate(start);
    DeploymentDbPersister.Default.getInstance().persist(deployment);
    DeploymentCriterion criterion = new DeploymentCriterion(DeploymentCriterionType.Course, course.getId());
    criterion.setDeploymentId(deployment.getId());
    // The criterion links the deployment to the course id that the loader is queried by.
    DeploymentCriterionDAO.getInstance().persist(criterion);

    List<Deployment> released = DeploymentDbLoader.Default.getInstance().loadReleasedDeploymentsByCourseIdAndInstrument(course.getId(), key);
    assertEquals(1, released.size());
    // Year 2020 and day 15 coming back show the start date survives save and load without moving
    // to another day.
    assertEquals(2020, released.get(0).getStartDate().get(Calendar.YEAR));
    assertEquals(15, released.get(0).getStartDate().get(Calendar.DAY_OF_MONTH));
  }

  @Test
  public void reminderOfARemovedDeploymentDoesNotStopTheRun() throws Exception
  {
    TestProgram.start();
    Deployment deployment = surveyDeployment("Removed survey", "survey-2");
    DeploymentDbPersister.Default.getInstance().persist(deployment);
    DeploymentReminder reminder = weeklyReminder(deployment);
    // the deployment goes, its reminder stays
    DeploymentDbPersister.Default.getInstance().deleteById(deployment.getId());
    try
    {
      DeploymentReminderManagerFactory.getInstance().sendAutomaticReminders(true);
      // The reminder is still found through the deleted deployment object and has a send stamp, so
      // the run went past it without stopping.
      assertNotNull(DeploymentReminderDAO.get().loadByDeployment(deployment).get(0).getLastSent());
    }
    finally
    {
      // The reminder is deleted in finally because its deployment no longer exists to remove it
      // with.
      DeploymentReminderDAO.get().deleteById(reminder.getId());
    }
  }

  /** An unsaved course deployment of the survey instrument with the name and collection key. */
  private static Deployment surveyDeployment(String name, String key)
  {
    Deployment deployment = new Deployment();
    deployment.setName(name);
    // Every deployment in these tests uses this same instrument handle; only the name and the
    // collection key differ.
    deployment.setInstrumentType("blackboard.caliper.surveyInstrumentManager");
    deployment.setDeploymentCollectionKey(key);
    deployment.setCourseDeployment(true);
    return deployment;
  }

  /** Saves a reminder of the deployment, sent every seven days. */
  private static DeploymentReminder weeklyReminder(Deployment deployment) throws Exception
  {
    DeploymentReminder reminder = new DeploymentReminder();
    reminder.setDeploymentId(deployment.getId());
    reminder.setSubject("Please answer");
    reminder.setFormattedMessage("The survey is open.");
    reminder.setIntervalDays(7);
    // Persisting gives the reminder the id that the third test later deletes it by.
    DeploymentReminderDAO.get().persist(reminder);
    return reminder;
  }
}
