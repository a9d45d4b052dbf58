/*
 * Imports a report package zipped in memory (a manifest plus a one-parameter BIRT design) and
 * checks what the reporting services do with the resulting definition. importPackage is called
 * again by each test that needs the definition, and the definition is then loaded back by the name
 * "greeting". One test parameterizes the report, runs it to HTML and saves it with a tag. Others
 * publish a scheduled report on a parent course and find it from a child course, check that
 * removing a run report removes its file, and build an archive of a report set. The archive test
 * writes entitlement rows directly with SQL before building the archive.
 */
package blackboard.platform.reporting.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.course.CourseCourseManagerFactory;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.TestProgram;
import blackboard.platform.reporting.ParameterizedReport;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportDefinition;
import blackboard.platform.reporting.ReportPublication;
import blackboard.platform.reporting.ReportSet;
import blackboard.platform.reporting.service.impl.ReportFileFactory;
import blackboard.platform.reporting.util.SystemWorkContextEntitlementResolver;
import blackboard.platform.security.persist.impl.EntitlementCache;
import blackboard.platform.tagging.Tag;
import blackboard.platform.workctx.service.WorkContextInfoDbLoader;
import blackboard.util.resolver.Resolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A report package (manifest.xml and a .rptdesign made here) is imported, run with a parameter
 * through ReportExecutor on BIRT, and its HTML output stored for the report with a tag; a missing required
 * parameter is refused by validation.
 */
public class ReportExecutorTest
{
  /**
   * Package name used in the manifest's name attribute.
   */
  static final String PACKAGE = "testpkg";

  /**
   * The definition's file attribute must equal the zip entry name written in importPackage
   * ("greeting.rptdesign"). The definition name "greeting" is what importPackage loads it by.
   */
  static final String MANIFEST = "<package name=\"" + PACKAGE + "\"><source>Test</source>"
      + "<definition name=\"greeting\" file=\"greeting.rptdesign\" version=\"1.0.0.0\">"
      + "<title>Greeting</title><description>Greets</description><type>system</type></definition></package>";

  /**
   * Declares a required text parameter "prompt#who". The single data item evaluates "Hello " + its
   * value, so a run with "Ada" must contain "Hello Ada".
   */
  static final String DESIGN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
      + "<report xmlns=\"http://www.eclipse.org/birt/2005/design\" version=\"3.2.23\">"
      + "<parameters><scalar-parameter name=\"prompt#who\"><property name=\"dataType\">string</property>"
      + "<property name=\"isRequired\">true</property><property name=\"controlType\">text-box</property>"
      + "</scalar-parameter></parameters>"
      + "<body><data name=\"out\"><list-property name=\"boundDataColumns\"><structure>"
      + "<property name=\"name\">g</property><expression name=\"expression\">\"Hello \" + params[\"prompt#who\"].value</expression>"
      + "<property name=\"dataType\">string</property></structure></list-property>"
      + "<property name=\"resultSetColumn\">g</property></data></body></report>";

  @BeforeClass
  public static void start()
  {
    TestProgram.start();
  }

  static ReportDefinition importPackage() throws Exception
  {
    // Builds the package in memory. putNextEntry closes the previous entry, and try-with-resources
    // finishes the zip before toByteArray runs.
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip))
    {
      out.putNextEntry(new ZipEntry("manifest.xml"));
      out.write(MANIFEST.getBytes(StandardCharsets.UTF_8));
      out.putNextEntry(new ZipEntry("greeting.rptdesign"));
      out.write(DESIGN.getBytes(StandardCharsets.UTF_8));
    }
    // Every test calls this, so the same package may be imported many times in one database.
    ReportPackageManagerFactory.getInstance().importPackage(new ZipInputStream(new ByteArrayInputStream(zip.toByteArray())));
    return ReportDefinitionDbLoader.Default.getInstance().loadByName("greeting", null);
  }

  @Test
  public void importsRunsAndStoresAReport() throws Exception
  {
    ReportDefinition def = importPackage();

    // The required parameter is given as an empty string, and the resulting report must not be
    // executable.
    ParameterizedReport bad = ReportParameterizerFactory.getInstance().parameterize(def, Collections.<String, Object> singletonMap("prompt#who", ""));
    assertFalse(bad.isExecutable());

    ParameterizedReport pr = ReportParameterizerFactory.getInstance().parameterize(def, Collections.<String, Object> singletonMap("prompt#who", "Ada"));
    pr.setFormat(Report.Format.HTML);
    assertTrue(pr.isExecutable());
    // Output goes to a new temp directory. The report file path is then read back exactly as the
    // executor returns it.
    File dir = Files.createTempDirectory("report").toFile();
    Report report = ReportExecutorFactory.getInstance().execute(pr, dir);
    assertTrue(new String(Files.readAllBytes(new File(report.getReportFileName()).toPath()), StandardCharsets.UTF_8).contains("Hello Ada"));

    // A unique tag value, so the stored report's first tag can only be the one saved here.
    String tag = "greeting" + System.nanoTime();
    ReportManagerFactory.getInstance().save(report, Collections.singletonList(new Tag(tag)));
    Report stored = ReportManagerFactory.getInstance().loadById(report.getId(), true, false);
    // The reloaded report must keep the same file name, the HTML format and the tag.
    assertEquals(report.getReportFileName(), stored.getReportFileName());
    assertEquals(Report.Format.HTML, stored.getFormat());
    assertEquals(tag, stored.getTags().get(0).getValue());
  }

  /**
   * Persists a minimal course whose batch uid equals its course id. persist gives it the id that
   * later calls use.
   */
  private static Course course(String id) throws Exception
  {
    Course c = new Course();
    c.setCourseId(id);
    c.setBatchUid(id);
    c.setTitle("Title " + id);
    CourseDbPersister.Default.getInstance().persist(c);
    return c;
  }

  /** A report published with its descendants on a parent course is found from the child course's work context. */
  @Test
  public void publicationOnAParentWorkContextIsFoundFromItsChild() throws Exception
  {
    // One nanoTime suffix gives both courses unique ids, for example "WP" + suffix and "WC" +
    // suffix.
    String suffix = Long.toString(System.nanoTime());
    Course parent = course("WP" + suffix);
    Course child = course("WC" + suffix);
    // Makes the child course a child of the parent, the relation that the descendant lookup below
    // follows.
    CourseCourseManagerFactory.getInstance().addChildToMaster(child.getId(), parent.getId());
    ParameterizedReport pr = ReportParameterizerFactory.getInstance().parameterize(importPackage(), Collections.<String, Object> singletonMap("prompt#who", "Ada"));
    pr.setFormat(Report.Format.HTML);
    // The report is only scheduled here, not run.
    Report report = ReportSchedulerFactory.getInstance().schedule(pr);
    WorkContextInfoDbLoader contexts = WorkContextInfoDbLoader.Default.getInstance();
    ReportPublication pub = new ReportPublication();
    pub.setReportId(report.getId());
    // Publishes on the parent course's work context with descendants included.
    pub.setWorkContextId(contexts.loadByOwnerId(parent.getId()).getId());
    pub.setIncludeDescendants(true);
    ReportPublicationDbPersister.Default.getInstance().persist(pub);

    // Queries by the child course's work context. The publication must be found there even though
    // it was made on the parent.
    List<Report> found = ReportDbLoader.Default.getInstance().loadWithTagsByWorkContextId(
        contexts.loadByOwnerId(child.getId()).getId(), true, false, false, null);
    // Exactly one report is expected, and it must be this one.
    assertEquals(1, found.size());
    assertEquals(report.getId(), found.get(0).getId());
  }

  /** A scheduled report that has run is removed together with its stored file. */
  @Test
  public void removingARunReportRemovesItsStoredFile() throws Exception
  {
    ParameterizedReport pr = ReportParameterizerFactory.getInstance().parameterize(importPackage(), Collections.<String, Object> singletonMap("prompt#who", "Ada"));
    pr.setFormat(Report.Format.HTML);
    // Schedules the report and then runs it by id, so a stored report file exists.
    Report report = ReportSchedulerFactory.getInstance().execute(ReportSchedulerFactory.getInstance().schedule(pr).getId());
    assertNotNull(ReportFileFactory.getReportFileX(report));

    ReportManagerFactory.getInstance().removeReports(Collections.singletonList(report.getId()));
    // After removeReports the same lookup must find no file.
    assertNull(ReportFileFactory.getReportFileX(report));
  }

  /** The archive of a report set, built by the administrator, holds the stored file of its run report. */
  @Test
  public void archiveOfASetHoldsItsRunReport() throws Exception
  {
    ParameterizedReport pr = ReportParameterizerFactory.getInstance().parameterize(importPackage(), Collections.<String, Object> singletonMap("prompt#who", "Ada"));
    pr.setFormat(Report.Format.HTML);
    Report report = ReportSchedulerFactory.getInstance().execute(ReportSchedulerFactory.getInstance().schedule(pr).getId());
    ReportSet set = new ReportSet();
    set.setName("set" + System.nanoTime());
    set.setOwner("administrator");
    // The set is saved first so that it has an id for addReportToSet.
    ReportSetManagerFactory.getInstance().save(set);
    ReportSetManagerFactory.getInstance().addReportToSet(set.getId(), report.getId());

    File archive = File.createTempFile("reports", ".zip");
    // the administrator may view stored reports, resolved in the system work context as a request outside the caliper pages is
    new JdbcQueryHelper("INSERT INTO entitlement (pk1, entitlement_uid, entitlement_type, label) SELECT nextval('entitlement_seq'),"
        + " 'system.report.VIEW', 'System', 'View reports' WHERE NOT EXISTS (SELECT 1 FROM entitlement WHERE entitlement_uid = 'system.report.VIEW')").executeUpdate();
    new JdbcQueryHelper("INSERT INTO system_roles_entitlement (pk1, system_role, entitlement_uid) SELECT"
        + " nextval('system_roles_entitlement_seq'), 'Z', 'system.report.VIEW' WHERE NOT EXISTS (SELECT 1 FROM"
        + " system_roles_entitlement WHERE system_role = 'Z' AND entitlement_uid = 'system.report.VIEW')").executeUpdate();
    // Flushes the cached entitlements of role "Z" so that the row just inserted is seen.
    EntitlementCache.getInstance().flushEntitlementsByRoleName(EntitlementCache.TYPE_SYSTEM_ROLE, "Z");
    TestProgram.start();
    // Attaches the system work-context resolver, with a null argument, before the archive is
    // built.
    Resolver.attachResolverToContext(new SystemWorkContextEntitlementResolver(null));
    ReportSetManagerFactory.getInstance().buildArchiveOfReportsInSet(set.getId(), archive);
    try (ZipFile zip = new ZipFile(archive))
    {
      // The report file appears in the archive under some folder, so only the end of each entry
      // name is matched.
      assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("/" + report.getReportFileName())));
    }
  }
}
