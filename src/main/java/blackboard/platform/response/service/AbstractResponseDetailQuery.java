/*
 * Builds the search part of a response listing and turns each result row into submitter and
 * evaluator users. Subclasses supply the SelectQuery held in _query, and addCriteria and
 * addDateCriteria add filters to that query's criteria. The nested search query class reads one
 * row at a time in processRow. It fills a submitter, picks the evaluator from either the completed
 * ("eval") or in-progress ("evalIP") column set, reads the evaluation date and hands all of these
 * to the subclass through addRow.
 */
package blackboard.platform.response.service;

import blackboard.data.user.User;
import blackboard.db.ConstraintViolationException;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.query.Criteria;
import blackboard.util.SearchUtil;
import blackboard.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Persistence-level service to search for response detail objects.
 * 
 * 
 */
public abstract class AbstractResponseDetailQuery
{
  /**
   * Table alias for the users table
   */
  protected static final String USERS = "u";

  /**
   * The SelectQuery that will be run when find is called
   */
  protected SelectQuery _query = null;

  /**
   * Adds a criteria to the datasource that will be queried
   * 
   * @param field
   * @param operator
   * @param value
   */
  public void addCriteria(SearchField field, SearchOperator operator, String value)
  {
    // An empty value adds no criterion, so a blank search box leaves that field unfiltered; _query
    // must already be assigned here, because it is read without a check.
    if (StringUtil.notEmpty(value))
    {
      Criteria c = _query.getCriteria();
      // The criterion is built on the "u" alias, so the field definition from SearchField is
      // matched against the users table in the query.
      SearchUtil.addCriteria(c, c.createBuilder(USERS), field.getSearchFieldDefinition(), operator, value);
    }
  }

  /**
   * Adds a date criteria.
   * 
   * @param field
   * @param operator
   * @param value
   */
  public abstract void addDateCriteria(SearchField field, SearchOperator operator, Calendar value);

  /**
   * Adds a date criteria on the given table alias.
   * 
   * @param field
   * @param operator
   * @param value
   * @param tableAlias
   */
  protected void addDateCriteria(SearchField field, SearchOperator operator, Calendar value, String tableAlias)
  {
    // A null date adds no criterion at all.
    if (value == null)
    {
      return;
    }
    Criteria c = _query.getCriteria();

    // An equals search covers the whole day: bound the range by the end of the previous day
    // and the start of the next day.
    if (operator.compareTo(SearchOperator.Equals) == 0)
    {
      // Both bounds are clones, so the caller's Calendar is left unchanged.
      Calendar startOfNextDay = (Calendar) value.clone();
      Calendar endOfPreviousDay = (Calendar) value.clone();

      // add() rolls across month and year ends, so a value on the last day of a month gives a
      // next-day start on the first of the following month.
      startOfNextDay.add(Calendar.DAY_OF_MONTH, 1);
      startOfNextDay.set(Calendar.MINUTE, 0);
      startOfNextDay.set(Calendar.HOUR_OF_DAY, 0);
      startOfNextDay.set(Calendar.SECOND, 0);
      startOfNextDay.set(Calendar.MILLISECOND, 0);

      endOfPreviousDay.add(Calendar.DAY_OF_MONTH, -1);
      endOfPreviousDay.set(Calendar.HOUR_OF_DAY, 23);
      endOfPreviousDay.set(Calendar.MINUTE, 59);
      endOfPreviousDay.set(Calendar.SECOND, 59);
      endOfPreviousDay.set(Calendar.MILLISECOND, 999);

      // Add from and to criteria to interpret date range search.
      SearchUtil.addCriteria(c, c.createBuilder(tableAlias), field.getSearchFieldDefinition(),
          SearchOperator.GreaterThan, endOfPreviousDay);
      // The strict bounds cover the whole of day D. For a value at 14:30 on day D, rows match when
      // later than 23:59:59.999 on D-1 and earlier than 00:00:00.000 on D+1.
      SearchUtil.addCriteria(c, c.createBuilder(tableAlias), field.getSearchFieldDefinition(),
          SearchOperator.LessThan, startOfNextDay);
    }
    else
    {
      // Operators other than Equals compare against the exact instant passed in, including its
      // time of day.
      SearchUtil.addCriteria(c, c.createBuilder(tableAlias), field.getSearchFieldDefinition(), operator, value);
    }
  }

  /**
   * @return returns the query that will be run
   */
  public SelectQuery getQuery()
  {
    // The query instance held by this object is returned, so criteria added later also show up
    // through it.
    return _query;
  }

  /**
   * Lookup object for the type of submissions to show
   * 
   */
  public enum SearchType
  {
    LATEST_SUBMISSION, ALL_SUBMISSIONS, UNEVALUATED_SUBMISSIONS, INPROGRESS_SUBMISSIONS;
    /**
     * Returns the constant's declared name, such as "LATEST_SUBMISSION".
     */
    public String getName()
    {
      return this.name();
    }
  }

  /**
   * Enum for submission search fields
   * 
   */
  public enum SearchField
  {
    /**
     * Each field pairs a string-typed definition with a user property name (UserName, GivenName or
     * FamilyName), which addCriteria applies on the users alias.
     */
    USERNAME(new SearchUtil.SearchFieldDefinition("UserName", SearchUtil.SearchFieldDefinition.DataType.STRING)), FIRSTNAME(
        new SearchUtil.SearchFieldDefinition("GivenName", SearchUtil.SearchFieldDefinition.DataType.STRING)), LASTNAME(
        new SearchUtil.SearchFieldDefinition("FamilyName", SearchUtil.SearchFieldDefinition.DataType.STRING));

    private SearchUtil.SearchFieldDefinition _searchFieldDefinition;

    SearchField(SearchUtil.SearchFieldDefinition searchFieldDefinition)
    {
      _searchFieldDefinition = searchFieldDefinition;
    }

    public SearchUtil.SearchFieldDefinition getSearchFieldDefinition()
    {
      return _searchFieldDefinition;
    }
  }

  /**
   * Abstract search query class providing basic functionality
   * 
   * 
   */
  protected static abstract class AbstractResponseSearchQuery
      extends UnmarshallSelectQuery
  {
    public static final String DEPLOYMENT_RESPONSE = "d";

    protected final Id _deploymentId;
    protected final SearchType _searchType;
    protected final DbObjectMap _instrumentMap;
    protected final DbObjectMap _instrumentReviewMap;

    public AbstractResponseSearchQuery(SearchType searchType, Id deploymentId, DbObjectMap instrumentMap,
        DbObjectMap instrumentReviewMap)
    {
      // A null search type or an invalid deployment id fails fast with IllegalArgumentException;
      // the two maps are stored without checks.
      if (searchType == null || !Id.isValid(deploymentId))
        throw new IllegalArgumentException();

      _deploymentId = deploymentId;
      _searchType = searchType;
      _instrumentMap = instrumentMap;
      _instrumentReviewMap = instrumentReviewMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processRow(ResultSet rst)
        throws SQLException, PersistenceException
    {
      // The unmarshaller is created and initialised from the first row only, then reused for every
      // later row of the same query.
      if (_um == null)
      {
        _um = createUnmarshaller();
        _um.init(getContainer(), rst);
      }

      User submitter = new User();
      submitter.setId(Id.generateId(User.DATA_TYPE, rst.getLong("user_pk1")));
      submitter.setUserName(rst.getString("user_id"));
      submitter.setFamilyName(rst.getString("lastname"));
      submitter.setGivenName(rst.getString("firstname"));
      submitter.setTitle(rst.getString("title"));
      submitter.setMiddleName(rst.getString("middlename"));
      submitter.setOtherName(rst.getString("othername"));
      submitter.setSuffix(rst.getString("suffix"));
      User evaluator = new User();
      boolean evalInProgress = false;

      // When only evalPk is positive, the completed evaluator is used. When only evalIPPk is
      // positive, the in-progress evaluator is used and flagged. When both are zero, the evaluator
      // stays an empty User and evalInProgress stays false.
      if (rst.getInt("evalIPPk") == 0 && rst.getInt("evalPk") > 0)
      {
        setEvaluator(evaluator, rst, "eval");
      }
      else if (rst.getInt("evalIPPk") > 0 && rst.getInt("evalPk") == 0)
      {
        evalInProgress = true;
        setEvaluator(evaluator, rst, "evalIP");
      }
      else if (rst.getInt("evalIPPk") > 0 && rst.getInt("evalPk") > 0)
      {
        // The completed evaluation wins only if its modification date is strictly later; equal
        // dates choose the in-progress evaluator.
        if (DbUtil.getCalendar(rst, "evalDateModified").compareTo(DbUtil.getCalendar(rst, "evalIPDateModified")) > 0)
        {
          setEvaluator(evaluator, rst, "eval");
        }
        else
        {
          evalInProgress = true;
          setEvaluator(evaluator, rst, "evalIP");
        }
      }

      Calendar cal = null;
      try
      {
        // The date always comes from the completed evaluation's column, even when the in-progress
        // evaluator was chosen. A ConstraintViolationException from DbUtil becomes a null date.
        cal = DbUtil.getCalendar(rst, "evalDateModified");
      }
      catch (ConstraintViolationException ignore /* NOSONAR */)
      {
        cal = null;
      }

      addRow(submitter, evaluator, cal, rst.getInt("eval_count"), evalInProgress);
    }

    /**
     * Subclass hook that receives each row's users, evaluation date, evaluation count and
     * in-progress flag.
     */
    protected abstract void addRow(User submitter, User evaluator, Calendar cal, int evalCount, boolean evalInProgress)
        throws PersistenceException, SQLException;

    /**
     * Column names are the prefix plus a suffix, so "evalIP" reads evalIPPk, evalIPUserName,
     * evalIPLastName and so on.
     */
    public void setEvaluator(User evaluator, ResultSet rst, String prefix)
        throws SQLException, PersistenceException
    {
      evaluator.setId(Id.generateId(User.DATA_TYPE, rst.getLong(prefix + "Pk")));
      evaluator.setUserName(rst.getString(prefix + "UserName"));
      evaluator.setFamilyName(rst.getString(prefix + "LastName"));
      evaluator.setGivenName(rst.getString(prefix + "FirstName"));
      evaluator.setMiddleName(rst.getString(prefix + "MiddleName"));
      evaluator.setTitle(rst.getString(prefix + "Title"));
      evaluator.setOtherName(rst.getString(prefix + "OtherName"));
      evaluator.setSuffix(rst.getString(prefix + "Suffix"));
    }
  }
}
