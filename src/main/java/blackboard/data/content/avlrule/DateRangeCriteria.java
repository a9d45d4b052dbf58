/*
 * A DATE_RANGE criterion that holds a start date and an end date as Calendar attributes. The base
 * constructor first sets the rule type to null, then this constructor sets it to DATE_RANGE.
 */
package blackboard.data.content.avlrule;

import java.util.Calendar;

public class DateRangeCriteria extends AvailabilityCriteria
{
  private static final long serialVersionUID = 3013824513010304650L;

  public DateRangeCriteria()
  {
    /*create persistent bb attributes*/
    _bbAttributes.setBbEnum(AvailabilityCriteriaDef.RULE_TYPE, AvailabilityCriteria.RuleType.DATE_RANGE);
  }

  /**
   * @return startDate
   */
  public Calendar getStartDate()
  {
    // Until a setter runs, both dates hold the null that the base constructor stored, so callers
    // must handle a null Calendar.
    return (_bbAttributes.getCalendar(AvailabilityCriteriaDef.START_DATE));
  }

  /**
   * @param startDate
   */
  public void setStartDate(Calendar startDate)
  {
    _bbAttributes.setCalendar(AvailabilityCriteriaDef.START_DATE, startDate);
  }

  /**
   * @return endDate
   */
  public Calendar getEndDate()
  {
    return (_bbAttributes.getCalendar(AvailabilityCriteriaDef.END_DATE));
  }

  /**
    * @param endDate
    */
  public void setEndDate(Calendar endDate)
  {
    _bbAttributes.setCalendar(AvailabilityCriteriaDef.END_DATE, endDate);
  }
}
