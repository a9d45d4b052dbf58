package blackboard.data.task;

import java.io.Serializable;

/**
 * This class is a simple bean that manages the percentage attributes for a Task.
 */
public class TaskProgressPercentage implements Serializable {

  //serial version UID
  private static final long serialVersionUID = 1L;
  //configurable attributes
  private int _percentTotal;
  /**
   * Defaults to 0, as does _percentTotal, when the no-argument constructor is used.
   */
  private int _percentComplete;
  
  /**
   * Constructor 
   */
  public TaskProgressPercentage() {
      
  }
  
  /**
   * Constructor
   * @param percentTotal
   * @param percentComplete
   */
  public TaskProgressPercentage(int percentTotal, int percentComplete) {
    // Both values are stored as given; nothing here keeps them in 0..100 or stops complete from
    // exceeding total.
    _percentTotal = percentTotal;
    _percentComplete = percentComplete;
  }
  
  public int getPercentTotal() {
    return _percentTotal;
  }
  public void setPercentTotal(int percentTotal) {
    _percentTotal = percentTotal;
  }
  public int getPercentComplete() {
    return _percentComplete;
  }
  public void setPercentComplete(int percentComplete) {
    _percentComplete = percentComplete;
  }
}
