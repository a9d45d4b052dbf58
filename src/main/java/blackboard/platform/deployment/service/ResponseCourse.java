/*
 * Maps rows of the deployment_response_crs_vw view into an identifiable object. Each field is
 * bound by @Column to a view column and a def name, and the two Id fields carry @RefersTo, marking
 * them as references to Deployment and Course. The object holds only data, and its getters and
 * setters pass fields through unchanged.
 */
package blackboard.platform.deployment.service;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.deployment.Deployment;

/**
 * A course whose members received responses of a deployment (one row of the response course view).
 */
@Table("deployment_response_crs_vw")
public class ResponseCourse extends AbstractIdentifiable
{
  /**
   * Shared DataType that getDataType returns for every instance, so all ResponseCourse objects
   * report the same type.
   */
  public static final DataType DATA_TYPE = new DataType(ResponseCourse.class);

  @Column(value = "deployment_pk1", def = "deploymentId")
  @RefersTo(Deployment.class)
  private Id _deploymentId;

  /**
   * multiByte is set on the four text columns (name, course id, batch uid, service level); the two
   * Id columns carry no such flag.
   */
  @Column(value = "course_name", def = "courseName", multiByte = true)
  private String _courseName;

  @Column(value = "course_id", def = "courseId", multiByte = true)
  private String _courseId;

  @Column(value = "batch_uid", def = "batchUid", multiByte = true)
  private String _batchUid;

  @Column(value = "crsmain_pk1", def = "coursePk1")
  @RefersTo(Course.class)
  private Id _coursePk1;

  @Column(value = "service_level", def = "serviceLevel", multiByte = true)
  private String _serviceLevel;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getDeploymentId()
  {
    return _deploymentId;
  }

  public void setDeploymentId(Id deploymentId)
  {
    _deploymentId = deploymentId;
  }

  public String getCourseName()
  {
    return _courseName;
  }

  public void setCourseName(String courseName)
  {
    _courseName = courseName;
  }

  public String getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(String courseId)
  {
    _courseId = courseId;
  }

  public String getBatchUid()
  {
    return _batchUid;
  }

  public void setBatchUid(String batchUid)
  {
    _batchUid = batchUid;
  }

  public Id getCoursePk1()
  {
    return _coursePk1;
  }

  public void setCoursePk1(Id coursePk1)
  {
    _coursePk1 = coursePk1;
  }

  public String getServiceLevel()
  {
    return _serviceLevel;
  }

  public void setServiceLevel(String serviceLevel)
  {
    _serviceLevel = serviceLevel;
  }
}
