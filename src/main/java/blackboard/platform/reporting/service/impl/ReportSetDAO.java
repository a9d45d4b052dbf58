/*
 * Handles the membership rows of report_set_report with hand-written SQL, while the set rows
 * themselves go through SimpleDAO. Each public membership method runs one statement in its own
 * transaction through loadIds or update, which bind one or two ids. loadReportsInSet then loads
 * each member report separately through ReportDbLoader, and loadSetsForReport passes the found ids
 * to loadByIds.
 */
package blackboard.platform.reporting.service.impl;

import blackboard.data.ValidationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.platform.reporting.Report;
import blackboard.platform.reporting.ReportSet;
import blackboard.platform.reporting.service.ReportDbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads and saves report sets and their members (table report_set_report).
 */
public class ReportSetDAO extends SimpleDAO<ReportSet>
{
  public ReportSetDAO()
  {
    super(ReportSet.class, "ReportSet");
  }

  /**
   * Returns a new DAO on each call rather than a shared instance.
   */
  public static ReportSetDAO getInstance()
  {
    return new ReportSetDAO();
  }

  public List<Report> loadReportsInSet(final Id reportSetId) throws PersistenceException, ValidationException
  {
    List<Report> reports = new ArrayList<Report>();
    for (Id reportId : loadIds("SELECT report_pk1 FROM report_set_report WHERE report_set_pk1 = ?", reportSetId,
                               Report.DATA_TYPE))
    {
      // Each member needs its own load. A set of 5 reports therefore runs 1 id query and then 5
      // loads, all after the id query's transaction has finished.
      reports.add(ReportDbLoader.Default.getInstance().loadById(reportId));
    }
    return reports;
  }

  public List<ReportSet> loadSetsForReport(Id reportId) throws PersistenceException, ValidationException
  {
    return loadByIds(loadIds("SELECT report_set_pk1 FROM report_set_report WHERE report_pk1 = ?", reportId,
                             ReportSet.DATA_TYPE));
  }

  public void addReportToSet(Id reportSetId, Id reportId) throws PersistenceException, ValidationException
  {
    // The new row's key comes from report_set_report_seq through nextval(). Nothing here checks
    // for an existing pair, so repeating the call tries to insert a second row.
    update("INSERT INTO report_set_report (pk1, report_set_pk1, report_pk1) VALUES (nextval('report_set_report_seq'), ?, ?)", reportSetId, reportId);
  }

  public void deleteReportFromSet(Id reportSetId, Id reportId) throws PersistenceException, ValidationException
  {
    // Removes every row for the pair. A pair that is not present affects no rows and raises no
    // error.
    update("DELETE FROM report_set_report WHERE report_set_pk1 = ? AND report_pk1 = ?", reportSetId, reportId);
  }

  /**
   * Reads the first column of each row as a long and wraps it as an Id of the given data type; an
   * empty result gives an empty list.
   */
  private List<Id> loadIds(final String sql, final Id id, final blackboard.persist.DataType type)
    throws PersistenceException, ValidationException
  {
    final List<Id> ids = new ArrayList<Id>();
    // The list is filled inside the transaction callback and returned after performTransaction
    // comes back, so it is complete only once the transaction has run.
    ConnectionManager.getDefaultInstance().performTransaction(new DatabaseTransaction("ReportSetDAO.loadIds")
    {
      @Override
      public void run(Connection con) throws PersistenceException, ValidationException
      {
        try (PreparedStatement stmt = con.prepareStatement(sql))
        {
          Bb5Util.setId(stmt, 1, id);
          try (ResultSet rs = stmt.executeQuery())
          {
            while (rs.next())
            {
              ids.add(Id.generateId(type, rs.getLong(1)));
            }
          }
        }
        catch (SQLException e)
        {
          // SQL errors are wrapped as PersistenceException, which is the exception type the
          // callback may throw.
          throw new PersistenceException(e);
        }
      }
    });
    return ids;
  }

  /**
   * Binds exactly two ids at positions 1 and 2, so the SQL passed in must have two placeholders in
   * that order.
   */
  private void update(final String sql, final Id first, final Id second) throws PersistenceException, ValidationException
  {
    ConnectionManager.getDefaultInstance().performTransaction(new DatabaseTransaction("ReportSetDAO.update")
    {
      @Override
      public void run(Connection con) throws PersistenceException, ValidationException
      {
        try (PreparedStatement stmt = con.prepareStatement(sql))
        {
          Bb5Util.setId(stmt, 1, first);
          Bb5Util.setId(stmt, 2, second);
          stmt.executeUpdate();
        }
        catch (SQLException e)
        {
          throw new PersistenceException(e);
        }
      }
    });
  }
}
