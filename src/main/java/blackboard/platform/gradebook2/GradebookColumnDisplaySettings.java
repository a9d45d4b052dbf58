package blackboard.platform.gradebook2;

/**
 * Each flag controls whether one part of a column header is shown; the no-argument constructor
 * turns them all on.
 */
public class GradebookColumnDisplaySettings
{
  private boolean _showPrimaryDisplay;
  private boolean _showSecondaryDisplay;
  private boolean _showScoreAttemptsUsing;
  private boolean _showCategory;
  private boolean _showPointsPossible;
  private boolean _showAssociatedRubrics;

  public GradebookColumnDisplaySettings()
  {
    // Defaults show every header element.
    this(true, true, true, true, true, true);
  }

  public GradebookColumnDisplaySettings(boolean showPrimaryDisplay,
                                        boolean showSecondaryDisplay,
                                        boolean showScoreAttemptsUsing,
                                        boolean showCategory,
                                        boolean showPointsPossible,
                                        boolean showAssociatedRubrics)
  {
    _showPrimaryDisplay = showPrimaryDisplay;
    _showSecondaryDisplay = showSecondaryDisplay;
    _showScoreAttemptsUsing = showScoreAttemptsUsing;
    _showCategory = showCategory;
    _showPointsPossible = showPointsPossible;
    _showAssociatedRubrics = showAssociatedRubrics;
  }

  /**
   * Returns a flag indicating whether or not the primary display is displayed in the column header
   * @return true if the primary display is displayed, false otherwise
   */
  public boolean isShowPrimaryDisplay()
  {
    return _showPrimaryDisplay;
  }

  /**
   * Returns a flag indicating whether or not the secondary display is displayed in the column header
   * @return true if the secondary display is displayed, false otherwise
   */
  public boolean isShowSecondaryDisplay()
  {
    return _showSecondaryDisplay;
  }

  /**
   * Returns a flag indicating whether or not the 'scoring type' (Sum, Average, etc) is displayed in the column header
   * @return true if scoring type is displayed, false otherwise
   */
  public boolean isShowScoreAttemptsUsing() {
    return _showScoreAttemptsUsing;
  }

  /**
   * Returns a flag indicating whether or not the column category is displayed in the column header
   * @return true if column category is displayed, false otherwise
   */
  public boolean isShowCategory()
  {
    return _showCategory;
  }

  /**
   * Returns a flag indicating whether or not the 'points possible' is displayed in the column header
   * @return true if points possible is displayed, false otherwise
   */
  public boolean isShowPointsPossible()
  {
    return _showPointsPossible;
  }

  /**
   * Returns a flag indicating whether or not the associate rubrics text is displayed in the column header
   * @return true if associated rubrics text is displayed, false otherwise
   */
  public boolean isShowAssociatedRubrics()
  {
    return _showAssociatedRubrics;
  }

  /**
   * Sets a flag indicating whether or not the primary display is displayed in the column header
   * @param showPrimaryDisplay
   */
  public void setShowPrimaryDisplay(boolean showPrimaryDisplay)
  {
    _showPrimaryDisplay = showPrimaryDisplay;
  }

  /**
   * Sets a flag indicating whether or not the secondary display is displayed in the column header
   * @param showSecondaryDisplay
   */
  public void setShowSecondaryDisplay(boolean showSecondaryDisplay)
  {
    _showSecondaryDisplay = showSecondaryDisplay;
  }

  /**
   * Sets a flag indicating whether or not the 'scoring type' (Sum, Average, etc) is displayed in the column header
   * @param showScoreAttemptsUsing
   */
  public void setShowScoreAttemptsUsing(boolean showScoreAttemptsUsing) {
    _showScoreAttemptsUsing = showScoreAttemptsUsing;
  }

  /**
   * Sets a flag indicating whether or not the column category is displayed in the column header
   * @param showCategory
   */
  public void setShowCategory(boolean showCategory)
  {
    _showCategory = showCategory;
  }

  /**
   * Sets a flag indicating whether or not the 'points possible' is displayed in the column header
   * @param showPointsPossible
   */
  public void setShowPointsPossible(boolean showPointsPossible)
  {
    _showPointsPossible = showPointsPossible;
  }

  /**
   * Sets a flag indicating whether or not the associate rubrics text is displayed in the column header
   * @param showAssociatedRubrics
   */
  public void setShowAssociatedRubrics(boolean showAssociatedRubrics)
  {
    _showAssociatedRubrics = showAssociatedRubrics;
  }

  @Override
  public int hashCode()
  {
    // Uses the same fields as equals, so equal settings always produce the same hash, as hashed
    // collections require.
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    result = prime * result + (_showAssociatedRubrics ? 1231 : 1237);
    result = prime * result + (_showCategory ? 1231 : 1237);
    result = prime * result + (_showPointsPossible ? 1231 : 1237);
    result = prime * result + (_showPrimaryDisplay ? 1231 : 1237);
    result = prime * result + (_showScoreAttemptsUsing ? 1231 : 1237);
    result = prime * result + (_showSecondaryDisplay ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class matching means a subclass instance never equals a base instance, even with
    // identical flags.
    if (getClass() != obj.getClass())
      return false;
    GradebookColumnDisplaySettings other = (GradebookColumnDisplaySettings) obj;
    if (_showAssociatedRubrics != other._showAssociatedRubrics)
      return false;
    if (_showCategory != other._showCategory)
      return false;
    if (_showPointsPossible != other._showPointsPossible)
      return false;
    if (_showPrimaryDisplay != other._showPrimaryDisplay)
      return false;
    if (_showScoreAttemptsUsing != other._showScoreAttemptsUsing)
      return false;
    if (_showSecondaryDisplay != other._showSecondaryDisplay)
      return false;
    return true;
  }
}
