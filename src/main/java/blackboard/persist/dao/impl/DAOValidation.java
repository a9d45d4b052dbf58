package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.data.Validatable;
import blackboard.data.ValidationException;
import blackboard.data.ValidationExceptionViolationListener;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.validation.service.ValidatorFactory;

/**
 * Provides internal DAOSupport validation only.
 */
public abstract class DAOValidation<T extends Identifiable> {
	/**
	 * Validates the object. This calls the validation annotated fields and calls the
	 * <code>validate()</code> method if the object implements {@link Validatable}
	 * 
	 * @param t - the object to validate.
	 */
	public void validate(T t) throws PersistenceRuntimeException
	{
		// Annotation violations are collected by the listener and raised together by
		// handleViolations, before the object's own validate() runs.
		final ValidationExceptionViolationListener valViolationListener = new ValidationExceptionViolationListener();
		ValidatorFactory.getInstance(valViolationListener).validate(t);
		valViolationListener.handleViolations();

		if (t instanceof Validatable)
		{
			try
			{
				((Validatable) t).validate();
			}
			catch (final ValidationException ve)
			{
				// Wrapped so that validation failures surface as the runtime persistence exception
				// the DAO methods declare.
				throw new PersistenceRuntimeException(ve);
			}
		}
	}
}
