/*
 * Declares how a course's areas are recycled: callers register the areas they want cleared through
 * addComponent, then call execute, which returns the errors collected along the way. Each
 * Component constant pairs a resource bundle with a key, so its display name is looked up in the
 * current locale rather than stored.
 */
package blackboard.platform.course.recycle;

import blackboard.platform.intl.LocalizationUtil;

import java.util.List;

public interface Recycler {
  
  // each component names its resource bundle and the key of its display name
  public enum Component {
    ANNOUNCMENTS ("course", "recycle.area.announcements"),
    CONTENT ("application_label", "content.Content.label"),
    STAFF_INFORMATION ("application_label", "staff_information.StaffInformation.label"),
    USERS ("course", "recycle.area.users"),
    GROUPS ("course", "recycle.area.groups"),
    DISCUSSION_BOARD ("course", "recycle.area.discussion_board"),
    ASSESSMENT ("course", "recycle.area.assessment"),
    ASSIGNMENT ("application_label", "content.Assignments.label"),
    GRADE_CENTER ("course", "recycle.area.gradebook"),
    STATISTICS ("course", "recycle.area.statistics"),
    DROPBOX ("course", "recycle.area.dropbox"),
    GLOSSARY ("course", "recycle.area.glossary"),
    BLOG ("course", "recycle.area.blog"),
    JOURNAL ("course", "recycle.area.journal"),
    MESSAGES ("course", "recycle.area.messages");

    /**
     * Bundle and key are kept as raw strings and resolved on every getName call, so a missing key
     * surfaces only at display time.
     */
    private final String _bundle;
    private final String _resourceKey;

    private Component (String bundle, String resourceKey) {
      _bundle = bundle;
      _resourceKey = resourceKey;
    }
    
    /**
     * The id is the constant's own name, such as "ANNOUNCMENTS", so renaming a constant changes
     * the id that callers see.
     */
    public String getId() {
      return name();
    }
    
    public String getName() {
      return LocalizationUtil.getServiceBundleString(_bundle, _resourceKey);
    }
  }

  /**
   * @param component
   * @param args to pass argument to specific component
   */
  public void addComponent(Component component, Object... args);

  /**
   * Returns one entry per area that failed; an empty list means every registered area ran without
   * error.
   */
  public List<RecycleError> execute();

}
