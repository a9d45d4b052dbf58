/*
 * Runs the count query of the paged query in _query, which must be set before getTotalCount is
 * called. The query is first initialised against the default DatabaseContainer. A null result
 * counts as 0, and a PersistenceException is rethrown unchecked as PersistenceRuntimeException.
 */
package blackboard.persist.impl;

import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

public abstract class BaseSearch {
	protected PagedUnmarshallSelectQuery _query;

	public int getTotalCount() {
		int result = 0;

		_query.init(DatabaseContainer.getDefaultInstance().getBbDatabase(),
				DatabaseContainer.getDefaultInstance());

		SelectQuery countQuery = _query.getCountQuery();
		try {
			countQuery.run();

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
