/*
 * Describes how GradeBookSettings objects map onto the gradebook_settings table. The static block
 * registers every column on the shared MAP once, when the class is loaded. Each mapping ties a
 * property name to a column: the course link, six display flags and the weighting mode.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.GradeBookSettings;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;

public class GradeBookSettingsDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(GradeBookSettings.class, "gradebook_settings");
  
  static
  {
    // pk1 is the only mapping flagged as key (last argument true); the others pass false.
    MAP.addMapping(new IdMapping("id", GradeBookSettings.DATA_TYPE, "pk1", 
        Use.OUTPUT, Use.NONE, true));
    
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", 
        Use.INPUT, Use.INPUT, false)); 
    
    MAP.addMapping(new BooleanMapping("LastFirstInd", "lf_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("FirstLastInd", "fl_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("UserIdInd", "uid_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("StudentIdInd", "sid_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("DisplayAvgInd", "display_avg_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("DisplayCommentsInd", "display_comments_ind", Use.INPUT, Use.INPUT, false));
    
    
    // weighted_by_ind holds a one-letter code rather than the enum itself.
    BbEnumMapping WEIGHT_TYPE = new BbEnumMapping("WeightedBy", "weighted_by_ind", Use.INPUT, Use.INPUT, false);
    // 'C' is the same literal that CategoryItemWeightsLoader filters on to find category-weighted
    // courses. A stored value that matches neither code becomes WeightType.DEFAULT.
    WEIGHT_TYPE.bind(GradeBookSettings.WeightType.CATEGORY, "C");
    WEIGHT_TYPE.bind(GradeBookSettings.WeightType.ITEM, "I");
    WEIGHT_TYPE.setDefault(GradeBookSettings.WeightType.DEFAULT);
    MAP.addMapping(WEIGHT_TYPE);
  }
}
