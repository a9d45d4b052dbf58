package blackboard.data.content;

import blackboard.data.BbObject;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

import java.util.Calendar;

/**
 * The ContentStatus class represents the relationship between a user and a content item.
 */

@PublicAPI
public class ContentStatus extends BbObject {
    /**
     * Serialization version.
     */
    private static final long serialVersionUID = 1843403181019167555L;

    /**
     * Type of data that lets the framework know how to persist to/from non-volatile store.
     */
    public static final DataType DATA_TYPE = new DataType(ContentStatus.class);

    /**
     * Get the data type for the class.
     *
     * @return data type
     */
    @Override
    public DataType getDataType() {
        return DATA_TYPE;
    }

    /**
     * Defaults: unset ids, not reviewed, fails rules, but in an available group, so a new status
     * is never visible until PassesRule is set.
     */
    public ContentStatus() {
        _bbAttributes.setId("UserId", Id.UNSET_ID);
        _bbAttributes.setCalendar("ReviewedDate", null);
        _bbAttributes.setId("ContentId", Id.UNSET_ID);
        _bbAttributes.setBoolean("PassesRule", false);
        _bbAttributes.setBoolean("AvailGroup", true);
        // User and Membership are registered without values; this class has no setters for them.
        _bbAttributes.setBbObject("User");
        _bbAttributes.setBbObject("Membership");
    }

    /**
     * Get the reviewed date.
     *
     * @return the content's reviewed date.
     */
    public Calendar getReviewedDate()
    {
      return _bbAttributes.getCalendar("ReviewedDate");
    }

    /**
     * Set the reviewed date.
     *
     * @param cal new reviewed date.
     */
    public void setReviewedDate(Calendar cal)
    {
      _bbAttributes.setCalendar("ReviewedDate", cal);
    }

    /**
     * Get the user id.
     *
     * @return the user id.
     */
    public Id getUserId()
    {
      return _bbAttributes.getId("UserId");
    }

    /**
     * Set the user id.
     *
     * @param userId new user id
     */
    public void setUserId(Id userId)
    {
      _bbAttributes.setId("UserId", userId);
    }

    /**
     * Get the user.
     *
     * @return the user
     */
    public User getUser()
    {
      return (User) _bbAttributes.getBbObject("User");
    }

    /**
     * Get the membership.
     *
     * @return the membership
     */
    public CourseMembership getMembership()
    {
      return (CourseMembership) _bbAttributes.getBbObject("Membership");
    }

    /**
     * Get the content id.
     *
     * @return the content id.
     */
    public Id getContentId()
    {
      return _bbAttributes.getId("ContentId");
    }

    /**
     * Set the content id.
     *
     * @param contentId new content id
     */
    public void setContentId(Id contentId)
    {
      _bbAttributes.setId("ContentId", contentId);
    }

    /**
     * Returns whether this content passes rules.
     * @return <code>true</code> if the item passes rules, <code>false</code>
     * otherwise.
     */
    public boolean getPassesRule()
    {
      return _bbAttributes.getBoolean("PassesRule");
    }

    /**
     * Returns whether this content is in the set of available course groups for this
     * user.
     * @return <code>true</code> is in the set, <code>false</code> otherwise.
     */
    public boolean getAvailGroup()
    {
      return _bbAttributes.getBoolean("AvailGroup");
    }

    /**
     * Returns whether this content is to be visible.  Content is only visible
     * if it passes rules *and* available group.
     * @return <code>true</code> is both rules checks are true, <code>false</code> otherwise.
     */
    public boolean getIsVisible()
    {
      // Both checks must pass; with the constructor defaults this returns false.
      return getPassesRule() && getAvailGroup();
    }

    /**
     * Return if the content item is reviewed or not.
     *
     * @return  <code>true</code> if reviewed, <code>false</code> otherwise
     */
    public boolean getReviewed()
    {
      // Reviewed means only that a reviewed date is set; the date value itself is not checked.
      return getReviewedDate() != null;
    }
}
