package blackboard.platform.security.impl;

import blackboard.persist.course.impl.CourseDbMap;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.security.DomainCollection;

/**
 * A database mapping for CourseDomainCollection
 *
 */
public class CourseCollectionDbMapping extends AdminObjectCollectionDbMapping
{

  /**
   * Creates a new CourseCollectionDbMapping object.
   *  @param name The database field name of this mapping.
   * @param type The collection type
   */
  public CourseCollectionDbMapping(String name, DomainCollection.Type type)
  {
    // The super constructor adds the shared columns first, so course-specific columns come after
    // them in marshall order.
    super(name, type);
    _mappingList.add(new BooleanMapping("checkEnrollment", _prefix + "_check_enrollment_ind", Mapping.Use.INPUT,
        Mapping.Use.INPUT, false));

    // The shared enrollment mapping is cloned so that renaming it and changing its column does not
    // alter the course map's own mapping.
    BbEnumMapping enrollmentMapping = (BbEnumMapping) CourseDbMap.ENROLLMENT_TYPE_MAPPING.clone();
    enrollmentMapping.setName("enrollmentValue");
    // With the course prefix this column is "crs_check_enrollment_val".
    enrollmentMapping.setColumnName(_prefix + "_check_enrollment_val");
    _mappingList.add(enrollmentMapping);

    _mappingList.add(new BooleanMapping("checkCategories", _prefix + "_check_categories_ind", Mapping.Use.INPUT,
          Mapping.Use.INPUT, false));

  }
}
