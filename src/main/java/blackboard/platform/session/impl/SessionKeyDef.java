/*
 * Declares string constants naming the indicator, short value, long value and session reference
 * properties of a session key object, on top of the inherited object definition.
 */
package blackboard.platform.session.impl;

import blackboard.data.BbObjectDef;

public interface SessionKeyDef extends BbObjectDef
{			
	public static final String NAME = "SessionInd" ;
	
	public static final String SHORT_VAL = "SessionVal" ;
	public static final String LONG_VAL = "SessionLongVal" ;
	
	// id of session
	public static final String SESSION_ID = "SessionRef";
}
