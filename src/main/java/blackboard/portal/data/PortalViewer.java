/*
 * Keeps a portal viewer as three named attributes: a course id, a user id and a Type that says
 * which of the two identifies the viewer. The constructor leaves both ids at Id.UNSET_ID and sets
 * the type to Type.DEFAULT, which is USER. Nothing here ties the ids to the type, so callers set
 * the id that matches the type they choose.
 */
package blackboard.portal.data;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The one who looks at a portal: a user, or a course.
 */
public class PortalViewer
    extends BbObject
{
    private static final long serialVersionUID = -3390581926420337765L;

    public static final DataType DATA_TYPE = new DataType(PortalViewer.class);

    public PortalViewer()
    {
        _bbAttributes.setId("CourseId", Id.UNSET_ID);
        _bbAttributes.setId("UserId", Id.UNSET_ID);
        _bbAttributes.setBbEnum("PortalViewerType", Type.DEFAULT);
    }

    public Id getCourseId()
    {
        return _bbAttributes.getSafeId("CourseId");
    }

    public void setCourseId(final Id id)
    {
        _bbAttributes.setId("CourseId", id);
    }

    public Id getUserId()
    {
        return _bbAttributes.getSafeId("UserId");
    }

    public void setUserId(final Id id)
    {
        _bbAttributes.setId("UserId", id);
    }

    public Type getPortalViewerType()
    {
        return (Type) _bbAttributes.getBbEnum("PortalViewerType");
    }

    public void setPortalViewerType(final Type type)
    {
        _bbAttributes.setBbEnum("PortalViewerType", type);
    }

    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }

    /**
     * Kind of viewer.
     */
    public static final class Type extends BbEnum
    {
        public static final Type COURSE = new Type("COURSE");
        public static final Type USER = new Type("USER");

        /**
         * Built from USER through defineDefault and cast back to Type; it must stay below USER,
         * since static fields initialise in order and USER would otherwise still be null.
         */
        public static final Type DEFAULT = (Type) defineDefault(USER);

        private Type(final String enumFieldName)
        {
            super(enumFieldName);
        }
    }
}
