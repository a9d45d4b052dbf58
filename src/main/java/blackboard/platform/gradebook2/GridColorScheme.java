package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.RowVersion;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An object representing the color scheme configured for a course's grade
 * center, including whether the color scheme is enabled.
 */
@Table("gradebook_color_scheme")
public class GridColorScheme extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(GridColorScheme.class);  
  
  /**
   * The primary key of the course to which this {@link GridColorScheme} is 
   * attached. 
   */
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;
  
  /**
   * The flag to indicate whether {@link GridColorScheme} is enabled or not. 
   */
  @Column("enabled_ind")
  private boolean _enabled = false;
  
  /**
   * The css class attached to a cell in progress.
   */
  @Column("in_progress")
  private String _inProgress;

  /**
   * The css class attached to a cell that which requires grading.
   */
  @Column("needs_grading")
  private String _needsGrading;
  
  /**
   * The css class attached to an exempt cell.
   */
  @Column("exempted")
  private String _exempt;
  
  /**
   * The {@link RowVersion} represents the state of the color scheme
   * configuration.
   */
  @Column("version")
  private RowVersion  _bookVersionNumber;
  
  /**
   * The list of saved {@link GradeRangeColor} objects, defining the percent
   * ranges for each stored color.
   */
  private List<GradeRangeColor> _gradeRangeColorList;
  
  /**
   * Retrieve the identifier for the course to which this {@link GridColorScheme}
   * is attached. 
   * 
   * @return The primary key of the attached course.
   */
  public Id getCourseId()
  {
    return _courseId;
  }
  
  /**
   * Set the identifier of the course to which this {@link GridColorScheme} is
   * attached.
   * 
   * @param courseId The primary key of the attached course.
   */
  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }
  
  /**
   * Retrieves true if the color scheme defined by this {@link GridColorScheme}
   * will be displayed, false otherwise.
   * 
   * @return True if the color scheme is enabled, false otherwise.
   */
  public boolean isEnabled()
  {
    return _enabled;
  }
  
  /**
   * Set the enablement of the color scheme configuration.
   * 
   * @param enabled True to enable, false to disable.
   */
  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }
  
  /**
   * Retrieve the style class attached to an in progress cell.
   * 
   * @return The style class name.
   */
  public String getInProgress()
  {
    return _inProgress;
  }
  
  /**
   * Set the style class to be attached to a cell which is in progress.
   * 
   * @param inProgress The style class name.
   */
  public void setInProgress(String inProgress)
  {
     _inProgress = inProgress;
  }
  
  /**
   * Retrieve the style class attached to a cell which requires grading.
   * 
   * @return The style class name.
   */
  public String getNeedsGrading()
  {
    return _needsGrading;
  }
  
  /**
   * Set the style class to be attached to a cell which requires grading.
   * 
   * @param needsGrading The style class name.
   */
  public void setNeedsGrading(String needsGrading)
  {
     _needsGrading = needsGrading;
  }
  
  /**
   * Retrieve the style class attached to an exempt cell.
   * 
   * @return The style class name.
   */
  public String getExempt()
  {
    return _exempt;
  }
  
  /**
   * Set the style class to be attached to an exempt cell.
   * 
   * @param exempt The style class name.
   */
  public void setExempt(String exempt)
  {
     _exempt = exempt;
  }
  
  /**
   * Retrieve the list of color ranges saved as part of this
   * {@link GridColorScheme}. 
   * 
   * @return The list of {@link GradeRangeColor}.
   */
  public List<GradeRangeColor> getGradeRangeColorList()
  {
    return _gradeRangeColorList;
  }

  /**
   * Set the list of color ranges for this {@link GridColorScheme}.
   * 
   * @param gradeRangeColorList The color range list.
   */
  public void setGradeRangeColorList(List<GradeRangeColor> gradeRangeColorList)
  {
    _gradeRangeColorList = gradeRangeColorList;
  }
  
  /**
   * Sort the entire list of {@link GradeRangeColor} into evaluation order.
   */
  public void sortRangesForEvaluation()
  {
    // Sorts the held list in place; a null list throws NullPointerException.
    Collections.sort(_gradeRangeColorList, new EvaluationOrder());
  }
  
  /**
   * Sort the entire list of {@link GradeRangeColor} in decreasing order.
   */
  public void sortRangesByCoverage()
  {
    Collections.sort(_gradeRangeColorList, new RangeDecreasingOrder());
  }
  
  public long getVersion()
  {
    // Throws NullPointerException when no version has been set or loaded.
    return _bookVersionNumber.getValue();
  }
  
  /**
   * Comparator to use when sorting the ranges for evaluation. Two ranges
   * without a lower bound keep their natural order; otherwise the order is
   * reversed.
   */
  public static class EvaluationOrder implements Comparator<GradeRangeColor>
  {
    
    /**
     * The natural order is kept only when both ranges lack a lower bound; any other pair is
     * compared in reverse.
     */
    @Override
    public int compare(GradeRangeColor r1, GradeRangeColor r2)
    {
      if(null == r1.getLowerBound()&&null==r2.getLowerBound())
      {
        return r1.compareTo(r2);
      }
      return r2.compareTo(r1);
    }
    
  }
  
  /**
   * Comparator that reverses the natural order of the color range objects.
   */
  public static class RangeDecreasingOrder implements Comparator<GradeRangeColor>
  {
    
    @Override
    public int compare(GradeRangeColor r1, GradeRangeColor r2)
    {
      // Sorts in reverse of GradeRangeColor's natural order.
      return r2.compareTo(r1);
    }
    
  }

}
