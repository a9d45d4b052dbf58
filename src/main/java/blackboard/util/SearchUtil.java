package blackboard.util;

import blackboard.persist.SearchOperator;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Utility class that provides common methods for building Criteria. Used with {@link SearchFieldDefinition SearchFieldDefinition}.
 * <p>
 * The typical code would look like this:
 * <p>
 * <code><pre>
 * SearchFieldDefinition TITLE = new SearchFieldDefinition("title", SearchFieldDefinition.DataType.STRING);
 * SearchFieldDefinition DESCRIPTION = new SearchFieldDefinition("description", SearchFieldDefinition.DataType.STRING);
 * ...
 * SearchUtil.addOrCriteria(c, TITLE, cb, DESCRIPTION, cb, operator, value);
 * SearchUtil.addCriteria(c, cb, TITLE, operator, value);
 * </pre></code>
 */
public final class SearchUtil
{
	public static final Calendar getCurrentDate()
	{
		// The clone keeps today's values, because clear wipes every field of currentDate.
		Calendar currentDate = Calendar.getInstance();
		Calendar clone = (Calendar)currentDate.clone();
		currentDate.clear();
		// With all other fields cleared, the result is midnight at the start of today in the
		// calendar's time zone. For example, 15:42 becomes 00:00:00.000 on the same day.
		currentDate.set(clone.get(Calendar.YEAR), clone.get(Calendar.MONTH), clone.get(Calendar.DATE));
		return currentDate;
	}

	/**
	 * Add a search clause to a Criteria.
	 * 
	 * @param c Criteria object to modify
	 * @param cb the CriterionBuilder for the field we are searching on 
	 * @param sfd SearchFieldDefinition containing the field information.
	 * @param operator SearchOperator to check against the field
	 * @param value value we are searching by
	 */
	public static final void addCriteria(Criteria c, CriterionBuilder cb, SearchUtil.SearchFieldDefinition sfd, SearchOperator operator, Object value)
	{
		String attributeName = sfd.getAttributeName();
		// The check runs before c is changed, so a rejected operator leaves the Criteria
		// untouched.
		if (!sfd.isValidOperator(operator))
		{
			throw new IllegalArgumentException("cannot search using " + operator.name() + " operator on " + attributeName);
		}
		// The single value is wrapped as the one-element argument array that buildCriteria takes.
		c.add(operator.buildCriteria(cb, attributeName, new Object[]{value}));
	}

	/**
	 * Add an OR'ed search clause to a Criteria. One line way of making sure that two fields are being filtered by the same value.
	 * 
	 * @param c Criteria to update
	 * @param sfd1 SearchFieldDefinition for field 1
	 * @param cb1 CriterionBuilder for field 1
	 * @param sfd2 SearchFieldDefinition for field 2. Data type for both fields must be the same.
	 * @param cb2 CriterionBuilder for field 2
	 * @param operator SearchOperator to check against a field
	 * @param value value to search on
	 */
	public static final void addOrCriteria(Criteria c, SearchUtil.SearchFieldDefinition sfd1, CriterionBuilder cb1, SearchUtil.SearchFieldDefinition sfd2, CriterionBuilder cb2, SearchOperator operator, Object value)
	{
		String attributeName1 = sfd1.getAttributeName();
		String attributeName2 = sfd2.getAttributeName();
		// The data types must be equal because one value is matched against both fields. All
		// checks run before c.add, so any failure leaves c unchanged.
		if (sfd1.getDataType() != sfd2.getDataType())
		{
			throw new IllegalArgumentException();
		}
		if (!sfd1.isValidOperator(operator))
		{
			throw new IllegalArgumentException("cannot search using " + operator.name() + " operator on " + attributeName1);
		}
		if (!sfd2.isValidOperator(operator))
		{
			throw new IllegalArgumentException("cannot search using " + operator.name() + " operator on " + attributeName2);
		}
		c.add(c.or(operator.buildCriteria(cb1, attributeName1, new Object[]{value}), operator.buildCriteria(cb2, attributeName2, new Object[]{value})));
	}

	/**
	 * Definition for a Search field. Contains the field name and its data type. Used with SearchUtil addCriteria/addOrCriteria.
	 */
	public static final class SearchFieldDefinition
      implements Serializable
	{
		/**
		 * This is held fixed so serialized definitions stay readable when the class changes.
		 */
		private static final long serialVersionUID = 7392729263640863550L;
		private final String _attributeName;
		private final SearchFieldDefinition.DataType _dataType;
      
      public enum DataType
      {
        STRING, DATE, NUMERIC, BOOLEAN;
      }
		
		/**
		 * Creates a search field definition for the specified field.
		 * 
		 * @param attributeName the name of the field to be searched upon
		 * @param dataType the data type of the attribute used for performing a proper search
		 */
		public SearchFieldDefinition(String attributeName, SearchFieldDefinition.DataType dataType)
		{
			// Both fields are required and final, so an instance never changes after construction.
			if ((attributeName == null) || (dataType == null))
			{
				throw new IllegalArgumentException();
			}
			this._attributeName = attributeName;
			this._dataType = dataType;
		}
		
		/**
		 * Get the attribute name specified when the search field definition is created.
		 * 
		 * @return The search field attribute name.
		 */
		public String getAttributeName()
		{
			return this._attributeName;
		}
		
		public SearchFieldDefinition.DataType getDataType()
		{
			return this._dataType;
		}
		
		/**
		 * Check to see if a particular operator is valid for a particular attribute.
		 * 
		 * @param operator operator to check validity against
		 * @return true if the operator may be used on this field's data type
		 */
		public boolean isValidOperator(SearchOperator operator)
		{
			if (isString()) {
				return operator.textOperator();
			} else if (isDate()) {
				return operator.dateOperator();
			} else if (isNumeric()) {
				return operator.numericOperator();
			} else if (isBoolean()) {
				return operator.booleanOperator();
			}
			// Every current DataType returns above. A new constant added to the enum would accept
			// any operator here.
			return true;
		}
		
		public boolean isString()
		{
			return this._dataType == SearchFieldDefinition.DataType.STRING;
		}
		
		public boolean isDate()
		{
			return this._dataType == SearchFieldDefinition.DataType.DATE;
		}
		
		public boolean isNumeric()
		{
			return this._dataType == SearchFieldDefinition.DataType.NUMERIC;
		}
		
		public boolean isBoolean()
		{
			return this._dataType == SearchFieldDefinition.DataType.BOOLEAN;
		}
     
	}
}
