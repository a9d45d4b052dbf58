/*
 * Singleton DAO for ResponseCriterion records, built on SimpleDAO. loadByResponseId builds a
 * select over the same mapping that getMap exposes and filters it by the owning response id.
 */
package blackboard.platform.deployment.service.impl;

import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.deployment.ResponseCriterion;
import blackboard.platform.query.Criteria;

import java.util.List;

public final class ResponseCriterionDAO extends SimpleDAO<ResponseCriterion> {

    /**
     * Created eagerly when the class loads. With the private constructor, every caller shares this
     * instance and its DAO support.
     */
    private static final ResponseCriterionDAO INSTANCE = new ResponseCriterionDAO();

    private ResponseCriterionDAO() {
        super(ResponseCriterion.class);
    }

    public static ResponseCriterionDAO getInstance() {
        return INSTANCE;
    }

    public static DbObjectMap getMap() {
        return INSTANCE.getDAOSupport().getMap();
    }

    public List<ResponseCriterion> loadByResponseId(Id responseId) {
        SimpleSelectQuery query = new SimpleSelectQuery(getMap());
        Criteria criteria = query.getCriteria();
        // The null String[] cast selects that createBuilder overload. The filter is a plain
        // equality on DEPLOYMENT_RESPONSE_ID.
        criteria.add(criteria.createBuilder((String[]) null).equal(ResponseCriterionDef.DEPLOYMENT_RESPONSE_ID,
                responseId));
        return getDAOSupport().loadList(query);
    }

}
