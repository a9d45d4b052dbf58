package blackboard.platform.deployment.service;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.deployment.Deployment;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.term.Term;
import blackboard.platform.validation.constraints.IsSet;
import blackboard.platform.validation.constraints.Length;
import blackboard.platform.validation.constraints.NotNull;
import blackboard.util.StringUtil;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Each deployment is validated for sending or completion only by entities that match a deployment's criteria
 */
@Table("deployment_criteria")
public final class DeploymentCriterion
extends AbstractIdentifiable
{
    public static final DataType DATA_TYPE = new DataType(DeploymentCriterion.class);

	public DeploymentCriterion()
	{	
	}
	
	/**
	 * @param referenceId Not null.
	 */
	public DeploymentCriterion(DeploymentCriterionType type,
			Id referenceId) throws KeyNotFoundException
	{
		// The type decides which reference field is set and may look the reference up, so it can
		// throw KeyNotFoundException.
		this();
		type.setReference(this, referenceId);
	}
	
	/**
	 * primary key in deployment table
	 */
	@IsSet(bundle="data_validation", message="required")
	public Id getDeploymentId() {
		return _deploymentId;
	}
	
	public void setDeploymentId(Id deploymentId) {
		_deploymentId = deploymentId;
	}

	
	/**
	 * primary key in course table
	 */
	public Id getCourseId() {
		return _courseId;
	}
	
	public void setCourseId(Id courseId) {
		_courseId = courseId;
	}
	
	
	/**
	 * primary key in (user) user table
	 */
	public Id getUserId() {
		return _userId;
	}
	
	public void setUserId(Id userId) {
		_userId = userId;
	}

	
	/**
	 * primary key in mi_node table
	 */
	public Id getNodeId() {
		return _nodeId;
	}
	
	public void setNodeId(Id nodeId) {
		_nodeId = nodeId;
	}

	/**
	 * primary key in term table
	 */
	public Id getTermId() {
		return _termId;
	}
	
	public void setTermId(Id termId) {
		_termId = termId;
	}


	/**
	 * primary key in portal role table
	 */
	public Id getPortalRoleId() {
		return _portalRoleId;
	}
	
	public void setPortalRoleId(Id portalRoleId) {
		_portalRoleId = portalRoleId;
	}


	public String getCourseRole() {
		return _courseRole;
	}

	public void setCourseRole(String courseRole) {
		_courseRole = courseRole;
	}
	
	
	
	/**
	 * When generating internal database queries, this is redundant with
	 * the settings of the reference fields, but it is saved
	 * because it is inherently incorrect to query based on incomplete
	 * or inconsistently-set reference fields; by having an explicit
	 * field, that temptation is faced directly
	 */
	@NotNull(bundle="data_validation", message="required")
	public DeploymentCriterionType getReferenceType() {
		return _referenceType;
	}
	
	public void setReferenceType(DeploymentCriterionType referenceType) {
		_referenceType = referenceType;
	}


	/**
	 * Uniquely identifies the role in the system (userId or instititution role PK)
	 * @see #getReferenceType()
	 */
	@NotNull(bundle="data_validation", message="required")
	@Length(min = 1, max = 256, message = "maxlength", bundle = "data_validation")
	public String getReferenceUid() {
		return _referenceUid;
	}
	
	public void setReferenceUid(String referenceUid) {
		this._referenceUid = referenceUid;
	}
	

	/**
	 * Primary key in membership table
	 */
	public Id getCourseRoleId()
	{
    	// Only CourseRole and OrgRole criteria carry this field; asking any other type throws
    	// rather than returning null.
    	if(_referenceType!= DeploymentCriterionType.CourseRole && _referenceType!= DeploymentCriterionType.OrgRole)
    	{
    		throw new NullPointerException("Implementation error: this field was not set");
    	}
		// Returns null if the reference does not match the type or the id is not a valid key.
		if(_referenceType.containsReference(this)
			&& Id.isValidPkId(_courseRoleId))
    	{
			return _courseRoleId;
    	}
		else
		{
			return null;
		}
	}
	

	
	/**
	 * @see #getCourseRoleId
	 */
	public void setCourseRoleId(Id courseRoleId) {
		_courseRoleId = courseRoleId;
	}

	
	/**
	 * This is a future-safe way to reference a criterion where there can be at most one singular referent;
	 * this explicitly tells the criterion which individual is being asked about.
	 * Note that this may not be the same as {@link DeploymentCriterionType#getDefaultLabel(DeploymentCriterion)}:
	 * a label might not be populated if a criterion is not from a query, and one label might be used for multiple
	 * criteria. In other words, this label is sticky.
	 * @see #getReferenceId
	 */
	public String getLabel()
	{
		// With zero or several references the type's default label is used; with exactly one, the
		// label must already have been set.
		if(!containsSingleReference())
		{
			return _referenceType.getDefaultLabel(this);
		}
		if(StringUtil.isEmpty(_label))
		{
	    	throw new NullPointerException("Implementation error: this field was not set");
		}
		return _label;
	}
	
	/**
	 * Single reference may already be set or in the future; this doesn't force a preset or matching result.
	 * @see #getLabel
	 */
	public void setLabel(String label)
	{
		_label = label;
	}
	
	
	/**
	 * Returns whichever field of the contained
	 * PKs is properly set.
	 * @return a PK, or null
	 */
	public Id getReferenceId()
	{
		return _referenceType.getReference(this);
	}
	
	
	/**
	 * Check that the contained reference matches the internal type and that a uid for the reference
	 * is non-empty.
	 * @return False iff the contained reference does not match the type, the uid is empty, or
	 * the reference type is not valid for the deployment
	 */
	public boolean isValid(Deployment deployment)
	{
		// Not valid if the criterion isn't set off properly or if does not share its deployment's id
		return Id.isValidPkId(deployment.getId())
			&& deployment.getId().equals(_deploymentId)
			&& containsSingleReference()
			&& StringUtil.notEmpty(_referenceUid)
			// Not valid if the type is wrong
			&& null != _referenceType
			&& _referenceType.containsReference(this)
			&& _referenceType.isValid(deployment)
			;
	}
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Hashes the same fields equals compares, so equal criteria have equal hash codes.
		int result = super.hashCode();
		result = prime * result
				+ ((_deploymentId == null) ? 0 : _deploymentId.hashCode());
		result = prime * result +
			((_referenceType == null) ? 0 : _referenceType.hashCode());
		result = prime * result +
			((_referenceUid == null) ? 0 : _referenceUid.hashCode());
		return result;
	}


	/**
	 * NOTE: Because the reference fields are included indirectly
	 * through the reference type, the reference type may be
	 * inconsistent with the reference field in either object, yielding non-intuitive results
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeploymentCriterion other = (DeploymentCriterion) obj;
		if (_deploymentId == null) {
			if (other._deploymentId != null)
				return false;
		} else if (!_deploymentId.equals(other._deploymentId))
			return false;
		// Reference types are compared by identity, which holds because the type is an enum.
		if (_referenceType != other._referenceType)
			return false;
		if (_referenceUid == null) {
			if (other._referenceUid != null)
				return false;
		} else if (!_referenceUid.equals(other._referenceUid))
			return false;
		return true;
	}


	@Override
	public String toString()
	{
        return ToStringBuilder.reflectionToString(this);
	}
	
	/**
	 * @return True iff exactly one reference field is set
	 */
	private boolean containsSingleReference()
	{
		// Counts the reference fields that are set; for example a course id plus a course role
		// gives 2 and fails the check.
		return (Id.isValidPkId(_courseId) ? 1 : 0)
			+ (Id.isValidPkId(_userId) ? 1 : 0)
			+ (Id.isValidPkId(_nodeId) ? 1 : 0)
			+ (Id.isValidPkId(_portalRoleId) ? 1 : 0)
			+ (Id.isValidPkId(_termId) ? 1 : 0)
			+ (StringUtil.notEmpty(_courseRole) ? 1 : 0)
			== 1;
	}
	
	// Note: when adding new properties here, update equals()
	
	private static final int PRIME = 31;

	@Column(value="deployment_pk1", def="deploymentId")
	@RefersTo(Deployment.class)
	private Id _deploymentId;
	
	
	// Reference fields shared by all possible types
	
	/**
	 * Will appear in {@link DeployableCourse#getId(DeployableDataProvider)} or is empty
	 */
	@Column(value="crsmain_pk1", def="courseId")
	@RefersTo(Course.class)
	private Id _courseId;
	
	/**
	 * Will appear in {@link DeployableUser#getId(DeployableDataProvider)} or is empty
	 */
	@Column(value="users_pk1", def="userId")
	@RefersTo(User.class)
	private Id _userId;

	
	/**
	 * Will appear in {@link DeployableNode#getId(DeployableDataProvider)} or is empty
	 */
	@Column(value="mi_node_pk1", def="nodeId")
	@RefersTo(NodeInternal.class)
	private Id _nodeId;

	
	/**
	 * Will appear in {@link DeployableTerm#getId(DeployableDataProvider)}  or is empty
	 */
	@Column(value="term_pk1", def="termId")
	@RefersTo(Term.class)
	private Id _termId;

	
	/**
	 * Will appear in {@link DeployableAdapterRole#getId(DeployableDataProvider)} or is empty
	 */
	@Column(value="institution_roles_pk1", def="portalRoleId")
	@RefersTo(PortalRole.class)
	private Id _portalRoleId;


	/**
	 * Will appear in {@link DeployableAdapterRole#getId(DeployableDataProvider)} or is empty
	 */
	@Column(value="course_role", multiByte=true, def="courseRole")
	private String _courseRole;

	
	
	// Reference fields for non-unique DeployableDataIdentifiableReference alternate keys

	
	@Column(value="ref_type", def="referenceType")
	private DeploymentCriterionType _referenceType;
	
	/**
	 * Must be non-empty and at most 256 characters to pass validation.
	 */
	@Column(value="ref_uid", multiByte=true, def="referenceUid")
	private String _referenceUid;
	

	// These fields are not persisted; they are filled in by callers that look them up.
	
	private Id _courseRoleId;

	
	/**
	 * Not persisted; must be filled in before getLabel when the criterion has exactly one
	 * reference.
	 */
	private String _label;
}
