/*
 * Maps one row of gradebook_performance_code: a short code and its description, owned by a single
 * course and persisted through PerformanceCodeDAO's annotation mapping. The owning course Id is
 * what the security-checking manager compares with the current context course before any read or
 * write goes through.
 */
package blackboard.platform.gradebook2.performancecode;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.RowVersion;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.persist.impl.mapping.annotation.Version;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotNull;

@Table(value="gradebook_performance_code")
public class PerformanceCode extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(PerformanceCode.class);

  /**
   * A new object starts at row version 1; the column is marked as the version and set to no update
   * use.
   */
  @Column(value="version")
  @Version
  @UpdateUse(Use.None)
  private RowVersion _version = new RowVersion(1L);
  
  /**
   * The DAO's list and delete queries filter on this value, and the checking manager rejects any
   * code whose course differs from the context course.
   */
  @Column(value="crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  
  @Column(value="code", multiByte=true)
  private String _code;
  
  @Column(value="description", multiByte=true)
  private String _description;
  
  public PerformanceCode()
  {
    super();
  }
  
  public Id getCourseId()
  {
    return _courseId;
  }
  
  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }
  
  /**
   * Constraints sit on the getter: a code is required and may hold at most 32 characters, with
   * error messages looked up in the gradebook2 bundle.
   */
  @NotNull(message="performancecode.column.code.notnull", bundle="gradebook2")
  @Length(max=32, message="performancecode.column.code.length", bundle="gradebook2")
  public String getCode()
  {
    return _code;
  }
  
  public void setCode(String code)
  {
    _code = code;
  }

  /**
   * Description is required and limited to 255 characters, with its own gradebook2 message keys.
   */
  @NotNull(message="performancecode.column.description.notnull", bundle="gradebook2")
  @Length(max=255, message="performancecode.column.description.length", bundle="gradebook2")
  public String getDescription()
  {
    return _description;
  }
  
  public void setDescription(String description)
  {
    _description = description;
  }

  public RowVersion getVersion()
  {
    return _version;
  }
  
  public void setVersion(RowVersion version)
  {
    _version = version;
  }  

}
