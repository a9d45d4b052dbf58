/*
 * Models a course's gradebook category, persisted to gradebook_type, with a title, description,
 * weight and user-defined, scorable and calculated flags. The title and description may be bundle
 * keys. Their displayed forms are resolved through the gradebook_type bundle on first request and
 * cached, and the localizable getters return a message only when that resolution changed the text.
 * The category's items are loaded by GradableItemDAO on the first getItems call and cached.
 * getCanRemove uses those items to allow removal only of user-defined categories that are empty.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.rest.receipt.LocalizableMessage;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotNull;

import java.util.List;

@Table("gradebook_type")
public class GradebookType extends AbstractIdentifiable {
  public static final DataType DATA_TYPE = new DataType(GradebookType.class);

  /*
   * Utility methods
   */
  public static String getNoCategoryTitle()
  {
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("gradebook2");
    return bundle.getString("categories.no_category");
  }

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  @UpdateUse(Use.None)
  private Id _courseId;

  @Column(value = "name", multiByte = true)
  private String _title;

  @Column(value = "description", multiByte = true, lob = true)
  private String _description;

  /**
   * New categories default to user-defined, scorable and not calculated; the three flags are
   * marked with the same update-use annotation as the course id.
   */
  @Column("user_defined_ind")
  @UpdateUse(Use.None)
  private Boolean _user_defined = true;

  @Column("scorable_ind")
  @UpdateUse(Use.None)
  private Boolean _scorable = true;

  @Column("calculated_ind")
  @UpdateUse(Use.None)
  private Boolean _calculated = false;

  /**
   * Stored as a Float; getWeight turns null into 0, and the setter autoboxes, so it never stores
   * null.
   */
  @Column("weight")
  private Float weight = 0f;

  /**
   * These three fields have no column annotation; they are caches filled by getDisplayedTitle,
   * getDisplayedDescription and getItems.
   */
  private String _displayedTitle;
  private String _displayedDescription;
  private List<GradableItem> _categoryItems;

  public boolean isCalculated()
  {
    return _calculated;
  }

  public void setCalculated(boolean _calculated)
  {
    this._calculated = _calculated;
  }

  /**
   * Validation annotations sit on the getters: a course id is required, and the title must be
   * non-null and at most 64 characters.
   */
  @NotNull(message = "gradebook.type.validation.course.id.required", bundle = "gradebook2")
  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id id)
  {
    _courseId = id;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String _description)
  {
    this._description = _description;
  }

  public boolean isScorable()
  {
    return _scorable;
  }

  public void setScorable(boolean _scorable)
  {
    this._scorable = _scorable;
  }

  @Length(max = 64, message = "gradebook.type.validation.name.length")
  @NotNull(message = "gradebook.type.validation.title.not.null", bundle = "gradebook2")
  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String _title)
  {
    this._title = _title;
  }

  public boolean getUserDefined()
  {
    return _user_defined;
  }

  public void setUserDefined(boolean _user_defined)
  {
    this._user_defined = _user_defined;
  }

  public List<GradableItem> getItems()
  {
    if (_categoryItems == null)
    {
      // Loads once by this category's id and keeps the list, even if it is empty; a null result is
      // not kept, so the next call loads again. setItems replaces the cache directly.
      _categoryItems = GradableItemDAO.get().loadCategoryItems(getId());
    }
    return _categoryItems;
  }

  public void setItems(List<GradableItem> items)
  {
    _categoryItems = items;
  }

  public String getExternalId()
  {
    return getId().toExternalString();
  }

  public boolean getCanRemove()
  {
    boolean canRemove = false;
    // A null flag counts as not user-defined. For example, a user-defined category with 0 items
    // gives true, one with 3 items gives false, and a system category gives false whatever it
    // holds.
    if (_user_defined != null && _user_defined)
    {
      if (getItems() == null || getItems().isEmpty())
      {
        canRemove = true;
      }
    }
    return canRemove;
  }

  public String getDisplayedDescription()
  {
    if (_displayedDescription == null && _description != null)
    {
      // Resolved only when a description exists, then cached; later changes to the description do
      // not refresh this value.
      _displayedDescription = BundleManagerFactory.getInstance().getBundle("gradebook_type").getStringWithDefault(
          _description);
    }
    return _displayedDescription;
  }

  public String getDisplayedTitle()
  {
    if (_displayedTitle == null && _title != null)
    {
      // Same caching as the description: resolved on first call when a title exists, then reused.
      _displayedTitle = BundleManagerFactory.getInstance().getBundle("gradebook_type").getStringWithDefault(_title);
    }
    return _displayedTitle;
  }

  public float getWeight() {
    if (weight == null) {
      return 0f;
    }
    return weight;
  }

  public void setWeight(float weight) {
    this.weight = weight;
  }

  /**
   * Gives a localizable version of this categories title
   * 
   * @return null when no title available, null when there is no text to localize or else a LocalizableMessage object
   *         you can get the localized text from
   */
  public LocalizableMessage getLocalizableTitle()
  {
    // If the displayed title equals the raw title, resolution changed nothing, so null is
    // returned; otherwise the raw title becomes the key of a gradebook_type message.
    if (null == _title || _title.equals(getDisplayedTitle())) return null;
    return new LocalizableMessage("gradebook_type", _title, null);
  }

  /**
   * Gives a localizable version of this categories description
   * 
   * @return null when no description, null when there is no text to localize or else a LocalizableMessage object
   *         you can get the localized text from
   */
  public LocalizableMessage getLocalizableDescription()
  {
    // Mirrors getLocalizableTitle: null when there is no description or its displayed form is
    // unchanged, otherwise a message keyed by the raw description.
    if (null == _description || _description.equals(getDisplayedDescription())) return null;
    return new LocalizableMessage("gradebook_type", _description, null);
  }
}
