/*
 * Saves a midterm line item and two students' scores through the line item and outcome persisters.
 * It then runs ReportUtility's main in a child JVM, passing the service config, an output file and
 * three arguments naming the period and the course. It reads the child's output until an outcome
 * line appears, then checks the lines written to the file.
 */
package blackboard.platform.gradebook2;

import static org.junit.Assert.assertEquals;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.Lineitem;
import blackboard.data.gradebook.Score;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.gradebook.LineitemDbPersister;
import blackboard.persist.gradebook.ext.OutcomeDbPersister;
import blackboard.persist.gradebook.impl.bb5.ReportUtility;
import blackboard.platform.TestProgram;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The grade export, run as its own program, writes one line per member graded in the
 * midterm column of the course.
 */
public class GradeExportTest
{
  @Test
  public void exportWritesOneLinePerMemberAndPeriod() throws Exception
  {
    GradebookTestData data = new GradebookTestData();
    Lineitem midterm = new Lineitem();
    midterm.setCourseId(data.course.getId());
    midterm.setName("Midterm");
    midterm.setType(OutcomeDefinitionCategory.MIDTERM_EXAM);
    midterm.setPointsPossible(100f);
    LineitemDbPersister.Default.getInstance().persist(midterm);
    for (String grade : new String[] { "71", "88" })
    {
      // Each pass enrols a new user; member() adds a nanoTime suffix to the name, so reusing "st"
      // is fine.
      CourseMembership member = data.member("st", CourseMembership.Role.STUDENT);
      Score score = new Score();
      score.setLineitemId(midterm.getId());
      score.setCourseMembershipId(member.getId());
      score.setGrade(grade);
      // The score is saved through its outcome record.
      OutcomeDbPersister.Default.getInstance().persist(score.getOutcome());
    }

    File out = File.createTempFile("grades", ".csv");
    // The child uses this JVM's java binary and class path, so it loads the same classes.
    // redirectErrorStream merges stderr into the single stream read below, so neither pipe is left
    // to fill up.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                                   System.getProperty("java.class.path"), ReportUtility.class.getName(),
                                   TestProgram.SERVICE_CONFIG.getPath(), out.getPath(), "MIDTERM", "CRSID",
                                   data.course.getCourseId()).redirectErrorStream(true).start();
    // main ends by printing its outcome; the started services may keep the JVM alive after it
    String line;
    try (BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream())))
    {
      do
      {
        line = output.readLine();
      }
      while (line != null && !line.startsWith("Successful completion") && !line.startsWith("Failure occurred"));
    }
    finally
    {
      // destroy in finally stops the child even if reading its output throws.
      p.destroy();
    }
    // line is null if the output ended without either marker; that fails here, just as a "Failure
    // occurred" line does.
    assertEquals("Successful completion", line);
    List<String> lines = Files.readAllLines(out.toPath());
    // Sorting gives a fixed order to compare against; the first field of each line is the course's
    // batch uid.
    Collections.sort(lines);
    assertEquals(2, lines.size());
    assertEquals(data.course.getBatchUid(), lines.get(0).split(",")[0]);
    // indexOf(",MIDTERM") + 1 skips the comma, so a line ending in ",MIDTERM,71" gives
    // "MIDTERM,71". The grade must therefore be the last field.
    assertEquals("MIDTERM,71", lines.get(0).substring(lines.get(0).indexOf(",MIDTERM") + 1));
    assertEquals("MIDTERM,88", lines.get(1).substring(lines.get(1).indexOf(",MIDTERM") + 1));
  }
}
