package blackboard.platform.deployment;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.deployment.service.DeploymentCriterion;
import blackboard.platform.deployment.service.impl.ResponseImpl;
import blackboard.platform.validation.constraints.IsSet;

/**
 * Map (in the DB sense) a response to its associated deployment criterion
 */
@Table("deployment_resp_crit")
public class ResponseCriterion
extends AbstractIdentifiable
{
	/**
	 * Data type used by the persistence layer to identify this mapping class.
	 */
	public static final DataType DATA_TYPE = new DataType(ResponseCriterion.class);
	
	/**
	 * Leaves both ids unset; the no-argument constructor is needed for loading from the database,
	 * and both ids must be set before validation passes.
	 */
	public ResponseCriterion() {
		
	}
	
	public ResponseCriterion(Id responseId,
			Id criterionId){
		this();
		_deploymentResponseId = responseId;
		_deploymentCriterionId = criterionId;
	}
	
	/**
	 * PK of response for which this is a mapping
	 */
	@IsSet(bundle="data_validation", message="required")
	public Id getDeploymentResponseId()
	{
		return _deploymentResponseId;
	}
	
	public void setDeploymentResponseId(Id deploymentResponseId)
	{
		_deploymentResponseId = deploymentResponseId;
	}
	
	/**
	 * PK of deployment criterion for which this is a mapping
	 */
	@IsSet(bundle="data_validation", message="required")
	public Id getDeploymentCriterionId()
	{
		return _deploymentCriterionId;
	}
	
	public void setDeploymentCriterionId(Id deploymentCriterionId)
	{
		_deploymentCriterionId = deploymentCriterionId;
	}
	
	/**
	 * PK of response for which this is a mapping
	 */

	@Column(value="deployment_response_pk1", def="deploymentResponseId")
	@RefersTo(ResponseImpl.class)
	private Id _deploymentResponseId;
	
	/**
	 * PK of deployment criterion for which this is a mapping
	 */
	@Column(value="deployment_criteria_pk1", def="deploymentCriterionId")
	@RefersTo(DeploymentCriterion.class)
	private Id _deploymentCriterionId;
}
