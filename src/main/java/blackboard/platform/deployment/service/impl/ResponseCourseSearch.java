/*
 * Builds a distinct SimpleJoinQuery over the ResponseCourse mapping, under the alias rc. The query
 * is limited to a list of deployments and to one service level or none. Callers can narrow it
 * further by course name or course id, then pass getQuery() to
 * ResponseCourseDbLoaderImpl.loadBySearch. The constructor creates the base query first, because
 * every later criterion is added to that query's Criteria. SearchKey ties each searchable field to
 * a value type and rejects operators that do not fit that type.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.metadata.PropertyAttributeDefinition.ValueType;
import blackboard.platform.deployment.service.ResponseCourse;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

import java.util.List;

public class ResponseCourseSearch {

    /**
     * Stays null until createBasicQuery runs from the constructor. getQuery hands out this same
     * instance, so criteria added later also change a query a caller already holds.
     */
    private SimpleJoinQuery _query = null;

    public ResponseCourseSearch(List<Id> deploymentIds, String serviceLevel) {
        createBasicQuery(serviceLevel);
        Criteria criteria = _query.getCriteria();
        // toArray is called directly on deploymentIds, so a null list throws NullPointerException.
        // The ids become an IN condition on DEPLOYMENT_ID.
        criteria.add(criteria.createBuilder().in(ResponseCourseDef.DEPLOYMENT_ID, deploymentIds.toArray()));
    }

    public SimpleJoinQuery getQuery() {
        return _query;
    }

    public void addSearchParameter(SearchKey key, Object value, SearchOperator operator) {
        // The operator is checked before the query is touched, so a rejected call leaves the
        // criteria unchanged. For example, Name is MediumString, so only operators whose
        // textOperator() is true pass.
        if (!key.allowsOperator(operator)) {
            throw new IllegalArgumentException(
                    "cannot search using " + operator.name() + " operator on " + key.name());
        }
        Criteria criteria = _query.getCriteria();
        // The single value is wrapped in a one-element array, the operand form that buildCriteria
        // takes.
        criteria.add(operator.buildCriteria(criteria, key.getAttributeKey(), new Object[]{value}));
    }

    /**
     * Each constant pairs a ResponseCourseDef property name with a value type. Both constants are
     * MediumString, so only the text branch of allowsOperator applies to them.
     */
    public enum SearchKey {
        Name(ResponseCourseDef.COURSE_NAME, ValueType.MediumString),
        CourseId(ResponseCourseDef.COURSE_ID, ValueType.MediumString);

        private ValueType _dataType;

        private String _attributeKey;

        private SearchKey(String attributeKey, ValueType dataType) {
            if (attributeKey == null || dataType == null) {
                throw new IllegalArgumentException();
            }
            _dataType = dataType;
            _attributeKey = attributeKey;
        }

        public String getName() {
            return name();
        }

        public String getAttributeKey() {
            return _attributeKey;
        }

        /**
         * The allowed operator family depends on the value type. ShortString, MediumString,
         * LongString and UniqueId use textOperator, Date uses dateOperator, and Integer, Long and
         * Float use numericOperator. Any other type accepts every operator.
         */
        private boolean allowsOperator(SearchOperator operator) {
            if (isString()) {
                return operator.textOperator();
            } else if (isDate()) {
                return operator.dateOperator();
            } else if (isNumeric()) {
                return operator.numericOperator();
            } else {
                return true;
            }
        }

        private boolean isString() {
            return _dataType == ValueType.ShortString || _dataType == ValueType.MediumString
                    || _dataType == ValueType.LongString || _dataType == ValueType.UniqueId;
        }

        private boolean isDate() {
            return _dataType == ValueType.Date;
        }

        private boolean isNumeric() {
            return _dataType == ValueType.Integer || _dataType == ValueType.Long || _dataType == ValueType.Float;
        }
    }

    @SuppressWarnings("unchecked")
    private void createBasicQuery(String serviceLevel) {
        DbObjectMap map = AnnotationMappingFactory.getMap(ResponseCourse.class);
        _query = new SimpleJoinQuery(map, "rc");
        _query.setDistinct(true);
        _query.setSingleObject(true);
        // The rc select map is replaced by a FilteredDbObjectMap built from these four property
        // names. DEPLOYMENT_ID and SERVICE_LEVEL are not among them, though both are used as
        // filters below.
        _query.addSelectMap("rc", new FilteredDbObjectMap(map, false, new String[]{
                ResponseCourseDef.BATCH_UID, ResponseCourseDef.COURSE_ID, ResponseCourseDef.COURSE_NAME,
                ResponseCourseDef.COURSE_PK1
        }));

        // keep only rows matching the given service level or having no service level
        Criteria criteria = _query.getCriteria();
        Criterion serviceLevelCriterion = criteria.createBuilder().equal(
                ResponseCourseDef.SERVICE_LEVEL, serviceLevel, true);
        Criterion nullServiceLevelCriterion = criteria.createBuilder().isNull(
                ResponseCourseDef.SERVICE_LEVEL);
        criteria.add(criteria.or(serviceLevelCriterion, nullServiceLevelCriterion));
    }
}
