/*
 * Declares how grade records of one reporting period are selected: by a single course, by a list
 * of courses, or by a data source key. Each selection comes in three forms: returning a list,
 * returning a list on the caller's connection, or writing the records to an OutputStream instead
 * of returning them.
 */
package blackboard.persist.gradebook;

import blackboard.data.course.Course;
import blackboard.data.gradebook.GradeRecord;
import blackboard.data.gradebook.ReportingPeriod;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.List;

/**
 * Contract of {@link blackboard.persist.gradebook.impl.bb5.GradeRecordDbLoaderImpl}: grade records
 * of a reporting period, loaded or written as a report.
 */
public interface GradeRecordDbLoader extends Loader
{
  /**
   * Key that Default pairs with the interface class to build the factory.
   */
  public static final String TYPE = "GradeRecordDbLoader";

  public static final DbLoaderFactory<GradeRecordDbLoader> Default = DbLoaderFactory.newInstance(GradeRecordDbLoader.class, TYPE);

  public List<GradeRecord> loadByCourse(ReportingPeriod reportingPeriod, Course course) throws KeyNotFoundException, PersistenceException;

  public List<GradeRecord> loadByCourse(ReportingPeriod reportingPeriod, Course course, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes a list of courses and returns the records of all of them in one list, for the same
   * reporting period.
   */
  public List<GradeRecord> loadByCourseList(ReportingPeriod reportingPeriod, List<Course> courseList) throws KeyNotFoundException, PersistenceException;

  public List<GradeRecord> loadByCourseList(ReportingPeriod reportingPeriod, List<Course> courseList, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<GradeRecord> loadBySourceKey(ReportingPeriod reportingPeriod, String dataSourceKey) throws KeyNotFoundException, PersistenceException;

  public List<GradeRecord> loadBySourceKey(ReportingPeriod reportingPeriod, String dataSourceKey, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * The stream forms return nothing, because the records go to output.
   */
  public void loadByCourse(ReportingPeriod reportingPeriod, Course course, OutputStream output) throws KeyNotFoundException, PersistenceException;

  /**
   * Unlike the other two stream forms, this one declares only PersistenceException.
   */
  public void loadByCourseList(ReportingPeriod reportingPeriod, List<Course> courseList, OutputStream output) throws PersistenceException;

  public void loadBySourceKey(ReportingPeriod reportingPeriod, String dataSourceKey, OutputStream output) throws KeyNotFoundException, PersistenceException;
}
