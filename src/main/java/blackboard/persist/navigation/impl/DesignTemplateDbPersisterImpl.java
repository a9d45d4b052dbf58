/*
 * Saves a DesignTemplate through DesignTemplateDbMap.MAP, but only after both navigation colours
 * pass ValidationUtility.isValidColor.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.ValidationException;
import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.navigation.DesignTemplateDbPersister;
import blackboard.platform.security.ValidationUtility;

import java.sql.Connection;

public class DesignTemplateDbPersisterImpl extends NewBaseDbPersister<DesignTemplate>implements DesignTemplateDbPersister
{

	public void persist(DesignTemplate designCourseProperties) throws ValidationException, PersistenceException
	{
		// Delegates with a null connection, so both overloads go through the same colour check.
		persist(designCourseProperties, null);
		
	}

	public void persist(DesignTemplate designCourseProperties, Connection conn) throws ValidationException, PersistenceException
	{
		String navColorBg = designCourseProperties.getNavColorBg();
		String navColorFg = designCourseProperties.getNavColorFg();
		// Both colours must be valid. If either one fails, such as a bad background alone, nothing
		// is written and the exception message quotes both values.
		if(ValidationUtility.isValidColor(navColorBg) && ValidationUtility.isValidColor(navColorFg))
		{
			super.doPersist(DesignTemplateDbMap.MAP, designCourseProperties, conn);
		}
		else
		{
			throw new ValidationException("Either the background color (" + navColorBg + ") or the text color (" + navColorFg + ") is invalid to be set for design template.");
		}
	}
}
