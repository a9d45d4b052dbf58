package blackboard.platform.adminpanel;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.validation.constraints.NotNull;

import java.util.Calendar;

/**
 * Fields map to table columns through the Def property names, so renaming a Def constant changes
 * what queries refer to.
 */
@Table("admin_panel_communication")
public class AdminPanelCommunication extends AbstractIdentifiable{

  /**
   * DataType for this class
   */
  public static final DataType DATA_TYPE = new DataType( AdminPanelCommunication.class );

  @Column(value="communication_data", def=AdminPanelCommunicationDef.COMMUNICATION_DATA)
  private String _communicationData;

  @Column(value="start_date", def=AdminPanelCommunicationDef.START_DATE)
  private Calendar _startDate;

  @Column(value="end_date", def=AdminPanelCommunicationDef.END_DATE)
  private Calendar _endDate;

  /**
   * Uses the literal property name "createdDate" because the Def interface declares no constant
   * for it.
   */
  @Column(value="dtcreated", def="createdDate")
  private Calendar _dateCreated;

  /**
   * Returns the communication data
   */
  @NotNull(bundle="communication_data", message="required")
  public String getCommunicationData()
  {
    return _communicationData;
  }

  /**
   * Sets the communication data
   */
  public void setCommunicationData(String communicationData)
  {
    _communicationData = communicationData;
  }

  /**
   * Returns the start date
   */
  @NotNull(bundle="start_date", message="required")
  public Calendar getStartDate()
  {
    return _startDate;
  }

  /**
   * Sets the start date
   */
  public void setStartDate(Calendar startDate)
  {
    _startDate = startDate;
  }

  /**
   * Returns the end date
   */
  @NotNull(bundle="end_date", message="required")
  public Calendar getEndDate()
  {
    return _endDate;
  }

  /**
   * Sets the end date
   */
  public void setEndDate(Calendar endDate)
  {
    _endDate = endDate;
  }


  /**
   * Returns the date the property has been created
   */
  public Calendar getDateCreated()
  {
    return _dateCreated;
  }

  /**
   * Sets the date the property has been created
   */
  public void setDateCreated(Calendar dateCreated)
  {
    _dateCreated = dateCreated;
  }

  /**
   * Returns the HTML formatted communication data
   */
  public FormattedText getFormattedCommunicationData()
  {
    // Wraps the raw text as HTML each call; a null communication data is passed through as is.
    return new FormattedText(getCommunicationData(), FormattedText.Type.HTML);
  }

}
