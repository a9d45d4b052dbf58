package blackboard.persist.impl;

import blackboard.db.DbType;
import blackboard.db.DbTypeDML;
import blackboard.db.DbTypeProperties;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.SearchOperator;

/**
 * Adds a small number of search-specific behaviors, most notably the ability
 * to perform a count on a search query.
 */
public abstract class AbstractSearchQuery extends PagedUnmarshallSelectQuery {
	/**
	 * Appends a "like" type SQL clause to the given {@link StringBuilder}.
	 * 
	 * @param sb
	 *            the {@link StringBuilder} to append the "like" clause to
	 * @param column
	 *            the column name in the database
	 * @param value
	 *            the value to use in the clause
	 * @param operator
	 *            the {@link SearchOperator} type, used to format the escaped
	 *            value.
	 */
	protected void appendCaseInsensitiveLike(StringBuilder sb, String column,
			String value, SearchOperator operator) {
		// Everything after this depends on the database type, so the same search can produce
		// different SQL on different databases.
		DbType dbType = getBbDatabase().getType();
		DbTypeProperties dbProperties = dbType.getProperties();
		DbTypeDML dml = dbType.getDML();

		// The two true flags are passed as they stand. Case sensitivity comes from the database
		// properties.
		String likeStatement = dml.like(column,
				dbProperties.isCaseSensitive(), true, true);
		sb.append(likeStatement);

		// take off any space padding the user entered and escape *all* wildcard
		// chars
		String escapedValue = dml
				.escapeLikeWildcards(value.trim().toLowerCase());
		// The value is trimmed, lower-cased and escaped before the operator formats it, so any
		// wildcards the operator adds are not escaped. A null value throws NullPointerException at
		// trim().
		addParameter(operator.formatValue(escapedValue));
	}

	/**
	 * Appends a "is not blank" type SQL clause to the given
	 * {@link StringBuilder}.
	 * 
	 * @param sb
	 * 	the {@link StringBuilder} to append the "not blank" clause to
	 * @param columnName
	 *  the column name in the database
	 */
	protected void appendNotBlank(StringBuilder sb, String columnName) {
        // The column name is inserted into the SQL text as is, with no bind parameter.
        sb.append(String.format("%s IS NOT NULL", columnName));
    }

	/**
	 * Performs a "count" query on this {@link AbstractSearchQuery} instance and returns the total count of the search.
	 * This is useful for APIs that make use of paging.
	 * 
	 * @return the total count of the result of this {@link AbstractSearchQuery}, independent of
	 *         its paging parameters
	 */
	public int getTotalCount() {
		int result = 0;

		// init() is run against the default container each time, replacing whatever database and
		// container the query held before.
		init(DatabaseContainer.getDefaultInstance().getBbDatabase(),
				DatabaseContainer.getDefaultInstance());

		SelectQuery countQuery = getCountQuery();
		try {
			countQuery.run();

			// A null count is reported as 0. PersistenceException is rethrown unchecked, so
			// callers do not need to declare it.
			Integer queryResult = (Integer) countQuery.getResult();
			if (queryResult != null) {
				result = queryResult;
			}
		} catch (PersistenceException e) {
			throw new PersistenceRuntimeException(e);
		}

		return result;
	}
}
