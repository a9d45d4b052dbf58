package blackboard.persist.user.observer.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.user.observer.ObserverUserException;
import blackboard.persist.user.observer.ObserverUserStrategy;

import java.util.List;

/**
 * Strategy class for running LoadCurrentObserveeAsUserQuery
 *
 */
public class ObserverUserStrategyLoadCurrentObserveeQuery extends ObserverUserStrategy {
		
	/* Provide a public methods for running the query as we need */
	
	/**
	 * Run the query using specified observer user
	 * 
	 * @param aUser  the user that this observer user is observing. e.g. student
	 * @return List of observer user objects that represent the observees for the specified observer user
	 */
	public List<User> runQueryForUser(User aUser) {		
		// The cast holds because createQuery here always builds a LoadCurrentObserveeAsUserQuery;
		// a subclass overriding createQuery with another type would fail with ClassCastException.
		LoadCurrentObserveeAsUserQuery aQuery = (LoadCurrentObserveeAsUserQuery)createQuery(aUser);
		return getQueryResults(aQuery);
	}
	
	/**
	 * Run the query using specified user id
	 * 
	 * @param aUserId  the id of the user that this observer user is observing. e.g. student
	 * @return List of observer user objects that represent the observees for the specified observer user id
	 */
	public List<User> runQueryForUser(Id aUserId) {
		LoadCurrentObserveeAsUserQuery aQuery = (LoadCurrentObserveeAsUserQuery)createQuery(aUserId);
		return getQueryResults(aQuery);
	}
	
	/**
	 * Run the query and get the results from the QueryLoader
	 * 
	 * @param aQuery
	 * @return List 
	 */
	private List<User> getQueryResults(LoadCurrentObserveeAsUserQuery aQuery){
		// The query must run before the loader reads it, or getResults sees no results.
		runQuery(aQuery);
		QueryLoader<User> aLoader = new QueryLoader<User>();
		return aLoader.getResults(aQuery);
	}
	
	/**
	 * Create a query using a USER object
	 * 
	 * @param aUser
	 */
	protected Query createQuery(User aUser) {
		return new LoadCurrentObserveeAsUserQuery(aUser);
	}

	/**
	 * Create a query using an ID
	 * 
	 * @param aUserId
	 */
	protected Query createQuery(Id aUserId) {
		return new LoadCurrentObserveeAsUserQuery(aUserId);
	}


	@Override
	protected void executeQuery(Query aQuery) throws PersistenceException {
		// Only this query type is executed; any other Query passed in by the base strategy is
		// rejected with ObserverUserException rather than run.
		if (aQuery instanceof LoadCurrentObserveeAsUserQuery) {
			aQuery.run();
		} else {
			throw new ObserverUserException("Query is not of type " +
					LoadCurrentObserveeAsUserQuery.class.getName());
		}
		
	}

	
}
