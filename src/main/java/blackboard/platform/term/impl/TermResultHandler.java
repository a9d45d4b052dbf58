/*
 * Turns rows of the term-listing query into Term objects, including each term's course count.
 * Column positions are resolved by name once, before the loop. Each row is then read through
 * JdbcQueryHelper and copied field by field into a new Term.
 */
package blackboard.platform.term.impl;

import blackboard.base.FormattedText;
import blackboard.data.datasource.BbDataSource;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.ResultHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.platform.term.Term;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TermResultHandler implements ResultHandler
{
  public List<Object> processResults(SelectQuery query, ResultSet rst)
  {
    // Returns List<Object> as the ResultHandler contract requires; 100 is only an initial
    // capacity, not a limit.
    List<Object> terms = new ArrayList<Object>(100);
    try
    {
      JdbcQueryHelper qh = new JdbcQueryHelper(rst);
      // findColumn throws SQLException when a column is missing, so any query using this handler
      // must return all fifteen columns, including courses_per_term.
      int pk1Index = rst.findColumn("pk1");
      int availableIndex = rst.findColumn("available_ind");
      int coursesPerTermIndex = rst.findColumn("courses_per_term");
      int dataSrcIdIndex = rst.findColumn("data_src_pk1");
      int descriptionIndex = rst.findColumn("description");
      int descriptionFormatTypeIndex = rst.findColumn("description_format_type");
      int durationIndex = rst.findColumn("duration");
      int startDateIndex = rst.findColumn("start_date");
      int endDateIndex = rst.findColumn("end_date");
      int nameIndex = rst.findColumn("name");
      int rowStatusIndex = rst.findColumn("row_status");
      int sourcedidSourceIndex = rst.findColumn("sourcedid_source");
      int sourcedidIdIndex = rst.findColumn("sourcedid_id");
      int daysOfUseIndex = rst.findColumn("days_of_use");
      int dtmodifiedIndex = rst.findColumn("dtmodified");

      while (qh.next())
      {
        Term term = new Term();
        term.setId(qh.getId(pk1Index, Term.DATA_TYPE));
        term.setIsAvailable(qh.getYesNo(availableIndex));
        term.setCoursesPerTerm(qh.getInt(coursesPerTermIndex));
        term.setDataSrcId(qh.getId(dataSrcIdIndex, BbDataSource.DATA_TYPE));
        String s = qh.getString(descriptionFormatTypeIndex);
        // An empty or null format type gives a description with a null type instead of converting
        // an empty string.
        term.setDescription(new FormattedText(qh.getString(descriptionIndex), StringUtil.isEmpty(s) ? null : FormattedTextMapping.stringToType(s)));
        s = qh.getString(durationIndex);
        // Likewise, an empty duration becomes a null duration instead of being passed to
        // fromValue.
        term.setDuration(StringUtil.isEmpty(s) ? null : Term.TermDuration.fromValue(s));
        term.setStartDate(qh.getCalendar(startDateIndex));
        term.setEndDate(qh.getCalendar(endDateIndex));
        term.setName(qh.getString(nameIndex));
        term.setRowStatus(qh.getInt(rowStatusIndex));
        term.setSourcedidSource(qh.getString(sourcedidSourceIndex));
        term.setSourcedidId(qh.getString(sourcedidIdIndex));
        Integer daysOfUse = qh.getInt(daysOfUseIndex);
        // A null days_of_use is stored as 0.
        term.setDaysOfUse(daysOfUse == null ? 0 : daysOfUse);
        term.setModifiedDate(qh.getCalendar(dtmodifiedIndex));
        terms.add(term);
      }
      return terms;
    }
    catch (SQLException e)
    {
      // SQL errors are rethrown unchecked because processResults declares no checked exception.
      throw new RuntimeException(e);
    }
  }
}
