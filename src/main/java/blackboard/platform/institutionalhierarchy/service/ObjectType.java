/*
 * Lists the kinds of object that association methods accept as their ObjectType argument.
 */
package blackboard.platform.institutionalhierarchy.service;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.api.Visibility;
import blackboard.platform.api.Volatility;

@PublicAPI(visibility = Visibility.Documented, volatility = Volatility.Stable)
public enum ObjectType
{
    Course,
    Organization,
    User,
    Tab,
    TabGroup,
    Module
}
