/*
 * Exercises term and course-category persistence against the database started by TestProgram. Each
 * test appends a nanosecond suffix, so names, batch UIDs and source ids stay unique between runs
 * without cleanup. Term tests save through TermManager and read the term back by id, from the term
 * listing, or through the XML persister and loader pair. Category tests build categories with an
 * anonymous DefaultIdentifiableDbPersister over a category map, mostly through the category
 * helper. They then persist memberships and check the loaders, the use of a connection the caller
 * supplies, and role-restricted visibility.
 */
package blackboard.platform.term;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.data.category.BbCourseCategory;
import blackboard.data.category.BbCourseCategoryMembership;
import blackboard.data.category.BbOrganizationCategory;
import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.data.category.CategoryRoleAssociation;
import blackboard.data.BbObject;
import blackboard.data.course.Course;
import blackboard.data.datasource.BbDataSource;
import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.PersistenceConstraintRuntimeException;
import blackboard.persist.category.CourseCategoryDbLoader;
import blackboard.persist.category.CourseCategoryMembershipDbLoader;
import blackboard.persist.category.CourseCategoryMembershipDbPersister;
import blackboard.persist.category.OrganizationCategoryDbLoader;
import blackboard.persist.category.OrganizationCategoryMembershipDbPersister;
import blackboard.persist.category.impl.CategoryRoleAssociationDbMap;
import blackboard.persist.category.impl.CourseCategoryDbMap;
import blackboard.persist.category.impl.OrganizationCategoryDbMap;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.impl.DefaultIdentifiableDbPersister;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.course.CourseEnrollmentTest;
import blackboard.platform.datasource.impl.DataSourceManagerImpl;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.TestProgram;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A term is saved, a course is put into it, and the term lists the course; a course is put
 * into a catalog category, and the category lists the course.
 */
public class TermManagerTest
{
  @Test
  public void termWithItsCourses() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("T" + suffix);
    course.setBatchUid("T" + suffix);
    course.setTitle("Termed course");
    CourseDbPersister.Default.getInstance().persist(course);

    TermManager mgr = TermManagerFactory.getInstance();
    Term term = new Term();
    term.setName("Fall " + suffix);
    mgr.saveTerm(term);
    // The term is saved first so that it has an id to link the course to.
    mgr.addCourseToTerm(course.getId(), term.getId());

    assertEquals("Fall " + suffix, mgr.loadTerm(term.getId()).getName());
    // Exactly one course is expected because the term was just created and holds only this course.
    assertEquals(1, mgr.loadCoursesInTerm(term.getId()).size());
    assertEquals(course.getId(), mgr.loadCoursesInTerm(term.getId()).get(0).getId());
  }

  @Test
  public void termWithoutDurationThroughXml() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    TermManager mgr = TermManagerFactory.getInstance();
    Term term = new Term();
    term.setName("Open " + suffix);
    // A null duration is the case under test: the XML round trip below must give null back.
    term.setDuration(null);
    mgr.saveTerm(term);

    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    // The persister and loader are fetched from the persistence manager by their TYPE keys and
    // cast. The term is reloaded from the database, so the XML reflects what was stored rather
    // than the object in memory.
    Element list = ((TermXmlPersister) pm.getPersister(TermXmlPersister.TYPE))
        .persistList(Collections.singletonList(mgr.loadTerm(term.getId())), doc);
    // The list element becomes the document's root before it is read back.
    doc.appendChild(list);
    List<Term> read = ((TermXmlLoader) pm.getLoader(TermXmlLoader.TYPE)).loadList(list);
    assertEquals("Open " + suffix, read.get(0).getName());
    assertNull(read.get(0).getDuration());
  }

  @Test
  public void termDataSourceReadFromXml() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    // A real data source is created so that its id exists in the database.
    BbDataSource source = new DataSourceManagerImpl().createDataSource("TS" + suffix, "Feed " + suffix);
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element term = doc.createElement("TERM");
    Element dataSource = doc.createElement("DATA_SRC_ID");
    // The id is written in external string form as the value attribute of a DATA_SRC_ID child; the
    // loader must turn it back into an equal Id.
    dataSource.setAttribute("value", source.getId().toExternalString());
    term.appendChild(dataSource);
    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    assertEquals(source.getId(), ((TermXmlLoader) pm.getLoader(TermXmlLoader.TYPE)).load(term).getDataSrcId());
  }

  @Test
  public void listedTermKeepsItsDataSource() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    BbDataSource source = new DataSourceManagerImpl().createDataSource("TL" + suffix, "Feed " + suffix);
    TermManager mgr = TermManagerFactory.getInstance();
    Term term = new Term();
    term.setName("Listed " + suffix);
    term.setDataSrcId(source.getId());
    mgr.saveTerm(term);
    // The loop finds the saved term among all listed terms by its id; fail is reached only if it
    // is absent.
    for (Term listed : mgr.loadTerms(false))
    {
      if (listed.getId().equals(term.getId()))
      {
        assertEquals(source.getId(), listed.getDataSrcId());
        return;
      }
    }
    fail("the term is not listed");
  }

  /**
   * The test passes only if a save throws PersistenceConstraintRuntimeException. Both terms share
   * the same sourcedid, so the first save must succeed and the second must be refused.
   */
  @Test(expected = PersistenceConstraintRuntimeException.class)
  public void secondTermWithTheSameSourceIdIsRefused() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    TermManager mgr = TermManagerFactory.getInstance();
    for (String name : new String[] { "First", "Second" })
    {
      Term term = new Term();
      term.setName(name + suffix);
      term.setSourcedidId("S" + suffix);
      mgr.saveTerm(term);
    }
  }

  @Test
  public void courseInCategory() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = new Course();
    course.setCourseId("K" + suffix);
    course.setBatchUid("K" + suffix);
    course.setTitle("Catalogued course");
    CourseDbPersister.Default.getInstance().persist(course);

    // The program has no persister of its own for categories: one over the category map.
    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    // An anonymous subclass over CourseCategoryDbMap.MAP serves as the category persister. It is
    // initialized with the persistence manager and the application version before its first
    // persist.
    DefaultIdentifiableDbPersister<BbCourseCategory> categories =
        new DefaultIdentifiableDbPersister<BbCourseCategory>(CourseCategoryDbMap.MAP, true) {};
    categories.init(pm, pm.getContainer().getAppVersion());
    BbCourseCategory category = new BbCourseCategory();
    // Category fields are set by name through the generic attribute bag, so these keys must match
    // the map's attribute names.
    category.getBbAttributes().setString("Title", "Category " + suffix);
    category.getBbAttributes().setString("BatchUid", "C" + suffix);
    categories.persist(category);

    BbCourseCategoryMembership membership = new BbCourseCategoryMembership();
    membership.setCategoryId(category.getId());
    membership.setCourseId(course.getId());
    membership.setBatchUID("M" + suffix);
    CourseCategoryMembershipDbPersister.Default.getInstance().persist(membership);

    // The membership is checked from both sides: the membership loader finds it by course and
    // category, and the course loader lists exactly this one course under the category.
    assertEquals(course.getId(), CourseCategoryMembershipDbLoader.Default.getInstance()
        .loadByCourseAndCategory(course.getId(), category.getId()).getCourseId());
    assertEquals(1, CourseDbLoader.Default.getInstance().loadByCourseCategoryId(category.getId()).size());
    assertEquals(course.getId(), CourseDbLoader.Default.getInstance().loadByCourseCategoryId(category.getId()).get(0).getId());
  }

  @Test
  public void membershipSavedOnTheCallersConnection() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    Course course = CourseEnrollmentTest.newCourse("L" + suffix, "Course saved with the caller's connection");
    // A root course category with no parent, unrestricted and with no role association.
    BbObject category = category(CourseCategoryDbMap.MAP, CategoryRoleAssociationDbMap.GC_MAP, "Category " + suffix, Id.UNSET_ID, false, null);

    ConnectionManager cm = ConnectionManager.getDefaultInstance();
    final Connection real = cm.getConnection();
    final boolean[] used = { false };
    // A dynamic proxy over a real connection records whether any prepare* method was called. This
    // lets the test tell that each persister prepared its statements on the connection handed to
    // it.
    Connection con = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
        (proxy, method, args) -> {
          used[0] |= method.getName().startsWith("prepare");
          try
          {
            return method.invoke(real, args);
          }
          catch (InvocationTargetException e)
          {
            // Unwrapping the InvocationTargetException rethrows the real connection's own
            // exception to the persister, instead of a reflection wrapper.
            throw e.getCause();
          }
        });
    BbCourseCategoryMembership membership = new BbCourseCategoryMembership();
    membership.setCategoryId(category.getId());
    membership.setCourseId(course.getId());
    BbOrganizationCategoryMembership orgMembership = new BbOrganizationCategoryMembership();
    orgMembership.setCategoryId(category(OrganizationCategoryDbMap.MAP, CategoryRoleAssociationDbMap.CC_MAP, "Org category " + suffix, Id.UNSET_ID, false, null).getId());
    orgMembership.setCourseId(course.getId());
    try
    {
      CourseCategoryMembershipDbPersister.Default.getInstance().persist(membership, con);
      assertTrue(used[0]);
      // The flag is reset so that the second assertion proves the organization persister also
      // prepared its statements on the proxy.
      used[0] = false;
      OrganizationCategoryMembershipDbPersister.Default.getInstance().persist(orgMembership, con);
      assertTrue(used[0]);
    }
    finally
    {
      // Only the real connection is released; the proxy only forwards calls to it.
      cm.releaseConnection(real);
    }
  }

  /** A category of the map under the parent, open to all or restricted to the role (none: to no role). */
  private static BbObject category(DbObjectMap map, DbObjectMap roles, String title, Id parentId, boolean restricted, Id roleId)
      throws Exception
  {
    BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
    // The persister is built over whichever map is passed, so the same helper saves both course
    // and organization categories.
    DefaultIdentifiableDbPersister<BbObject> categories = new DefaultIdentifiableDbPersister<BbObject>(map, true) {};
    categories.init(pm, pm.getContainer().getAppVersion());
    // Any map other than CourseCategoryDbMap.MAP yields an organization category; the tests only
    // pass these two maps.
    BbObject category = map == CourseCategoryDbMap.MAP ? new BbCourseCategory() : new BbOrganizationCategory();
    category.getBbAttributes().setString("Title", title);
    category.getBbAttributes().setId("ParentId", parentId);
    category.getBbAttributes().setBoolean("IsRestricted", restricted);
    categories.persist(category);
    // With a null roleId no association is saved, so a restricted category is then open to no role
    // at all.
    if (roleId != null)
    {
      // The roles map is the association table that pairs with the category kind: the calls here
      // pass GC_MAP with course categories and CC_MAP with organization categories.
      DefaultIdentifiableDbPersister<CategoryRoleAssociation> associations =
          new DefaultIdentifiableDbPersister<CategoryRoleAssociation>(roles, true) {};
      associations.init(pm, pm.getContainer().getAppVersion());
      CategoryRoleAssociation association = new CategoryRoleAssociation();
      association.getBbAttributes().setId("categoryId", category.getId());
      association.getBbAttributes().setId("portalRoleId", roleId);
      associations.persist(association);
    }
    return category;
  }

  @Test
  public void categoriesShowOnlyWhatTheUserMaySee() throws Exception
  {
    TestProgram.start();
    String suffix = Long.toString(System.nanoTime());
    User user = new User();
    user.setUserName("cat-" + suffix);
    user.setBatchUid("cat-" + suffix);
    user.setGivenName("Given");
    user.setFamilyName("Family");
    // The user gets the default portal role, which is the role the Role category is tied to below.
    user.setPortalRoleId(PortalRoleDbLoader.Default.getInstance().loadDefault().getId());
    UserDbPersister.Default.getInstance().persist(user);

    DbObjectMap[][] maps = { { CourseCategoryDbMap.MAP, CategoryRoleAssociationDbMap.GC_MAP },
        { OrganizationCategoryDbMap.MAP, CategoryRoleAssociationDbMap.CC_MAP } };
    // Runs the same visibility check once for course categories and once for organization
    // categories.
    for (DbObjectMap[] map : maps)
    {
      BbObject parent = category(map[0], map[1], "Root " + suffix, Id.UNSET_ID, false, null);
      category(map[0], map[1], "Open", parent.getId(), false, null);
      category(map[0], map[1], "Closed", parent.getId(), true, null);
      // Open is unrestricted, Closed is restricted to no role, and Role is restricted to the
      // user's role, so two of the three children should be allowed.
      category(map[0], map[1], "Role", parent.getId(), true, user.getPortalRoleId());
      List<? extends BbObject> children = map[0] == CourseCategoryDbMap.MAP
          ? CourseCategoryDbLoader.Default.getInstance().loadAllowedChildren(parent.getId(), user.getId())
          : OrganizationCategoryDbLoader.Default.getInstance().loadAllowedChildren(parent.getId(), user.getId());
      // The assertions expect the allowed children in creation order, Open before Role.
      assertEquals(2, children.size());
      assertEquals("Open", children.get(0).getBbAttributes().getString("Title"));
      assertEquals("Role", children.get(1).getBbAttributes().getString("Title"));
    }
  }
}
