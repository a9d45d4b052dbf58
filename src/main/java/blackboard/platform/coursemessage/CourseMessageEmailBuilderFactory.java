/*
 * Returns a new CourseMessageEmailBuilderImpl on each call; no instance is shared or cached.
 */
package blackboard.platform.coursemessage;

import blackboard.platform.coursemessage.impl.CourseMessageEmailBuilderImpl;

public class CourseMessageEmailBuilderFactory
{
    public static CourseMessageEmailBuilder getInstance()
    {
       return new CourseMessageEmailBuilderImpl();
    }
}
