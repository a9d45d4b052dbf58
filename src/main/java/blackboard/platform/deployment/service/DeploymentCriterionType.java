/*
 * Each constant says which id column of a DeploymentCriterion holds its reference (getReference
 * and set), which deployments it fits (isValid), and how to label the object it points at.
 * setReference is the public entry point: it checks the id, records the kind, stores the id
 * through set, and records the id's external form as the reference uid that getLabel shows. Course
 * and Organization share the course id column, and CourseRole and OrgRole share the course role
 * column, so only the reference type tells them apart.
 */
package blackboard.platform.deployment.service;

import blackboard.data.Identifiable;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.deployment.Deployment;
import blackboard.util.StringUtil;

/**
 * Kind of recipient a DeploymentCriterion selects; each kind keeps its reference in its own
 * column of the criterion.
 */
public enum DeploymentCriterionType
{
  Course
  {
    @Override
    public Id getReference(DeploymentCriterion criterion)
    {
      return criterion.getCourseId();
    }

    @Override
    protected void set(DeploymentCriterion criterion, Id referenceId)
    {
      criterion.setCourseId(referenceId);
    }

    @Override
    protected String getReferentLabel(Identifiable referent)
    {
      // Course and Organization both cast the referent to the Course data class and use its title
      // as the label.
      return ((blackboard.data.course.Course) referent).getTitle();
    }

    @Override
    public boolean isValid(Deployment deployment)
    {
      return deployment.isCourseDeployment() || deployment.isOrgDeployment();
    }
  },

  Organization
  {
    @Override
    public Id getReference(DeploymentCriterion criterion)
    {
      return criterion.getCourseId();
    }

    @Override
    protected void set(DeploymentCriterion criterion, Id referenceId)
    {
      criterion.setCourseId(referenceId);
    }

    @Override
    protected String getReferentLabel(Identifiable referent)
    {
      return ((blackboard.data.course.Course) referent).getTitle();
    }

    @Override
    public boolean isValid(Deployment deployment)
    {
      return deployment.isCourseDeployment() || deployment.isOrgDeployment();
    }
  },

  User
  {
    @Override
    public Id getReference(DeploymentCriterion criterion)
    {
      return criterion.getUserId();
    }

    @Override
    protected void set(DeploymentCriterion criterion, Id referenceId)
    {
      criterion.setUserId(referenceId);
    }

    @Override
    protected String getReferentLabel(Identifiable referent)
    {
      // User criteria are labelled with the user name rather than the id.
      return ((blackboard.data.user.User) referent).getUserName();
    }

    @Override
    public boolean isValid(Deployment deployment)
    {
      return deployment.isUserDeployment();
    }
  },

  Node
  {
    @Override
    public Id getReference(DeploymentCriterion criterion)
    {
      return criterion.getNodeId();
    }

    @Override
    protected void set(DeploymentCriterion criterion, Id referenceId)
    {
      criterion.setNodeId(referenceId);
    }

    // Node criteria fit any deployment, whatever its course, organization or user flags.
    @Override
    public boolean isValid(Deployment deployment)
    {
      return true;
    }
  },

  Term
  {
    @Override
    public Id getReference(DeploymentCriterion criterion)
    {
      return criterion.getTermId();
    }

    @Override
    protected void set(DeploymentCriterion criterion, Id referenceId)
    {
      criterion.setTermId(referenceId);
    }

    @Override
    public boolean isValid(Deployment deployment)
    {
      return deployment.isCourseDeployment() || deployment.isOrgDeployment();
    }
  },

  PortalRole
  {
    @Override
    public Id getReference(DeploymentCriterion criterion)
    {
      return criterion.getPortalRoleId();
    }

    @Override
    protected void set(DeploymentCriterion criterion, Id referenceId)
    {
      criterion.setPortalRoleId(referenceId);
    }

    @Override
    public boolean isValid(Deployment deployment)
    {
      return deployment.isUserDeployment();
    }
  },

  CourseRole
  {
    @Override
    public Id getReference(DeploymentCriterion criterion)
    {
      return criterion.getCourseRoleId();
    }

    @Override
    protected void set(DeploymentCriterion criterion, Id referenceId)
    {
      // Besides the id, the role is also stored as its external string in the courseRole field,
      // which containsReference checks.
      criterion.setCourseRoleId(referenceId);
      criterion.setCourseRole(referenceId.toExternalString());
    }

    @Override
    public boolean containsReference(DeploymentCriterion criterion)
    {
      // Replaces the default id check: a criterion of this type counts as having a reference when
      // its courseRole string is non-empty, whatever its course role id holds.
      return criterion.getReferenceType() == this && StringUtil.notEmpty(criterion.getCourseRole());
    }

    @Override
    public boolean isValid(Deployment deployment)
    {
      return deployment.isCourseDeployment() || deployment.isOrgDeployment();
    }
  },

  OrgRole
  {
    @Override
    public Id getReference(DeploymentCriterion criterion)
    {
      return criterion.getCourseRoleId();
    }

    @Override
    protected void set(DeploymentCriterion criterion, Id referenceId)
    {
      criterion.setCourseRoleId(referenceId);
      criterion.setCourseRole(referenceId.toExternalString());
    }

    @Override
    public boolean containsReference(DeploymentCriterion criterion)
    {
      return criterion.getReferenceType() == this && StringUtil.notEmpty(criterion.getCourseRole());
    }

    @Override
    public boolean isValid(Deployment deployment)
    {
      return deployment.isCourseDeployment() || deployment.isOrgDeployment();
    }
  };

  /**
   * The id of the referenced object, or null.
   */
  public abstract Id getReference(DeploymentCriterion criterion);

  protected abstract void set(DeploymentCriterion criterion, Id referenceId);

  /**
   * Whether this kind of criterion fits the deployment's recipients (courses/organizations or users).
   */
  public abstract boolean isValid(Deployment deployment);

  /**
   * Makes the criterion refer to the given object; the reference uid is the id's external form.
   */
  public void setReference(DeploymentCriterion criterion, Id referenceId) throws KeyNotFoundException
  {
    // Rejects the id before changing anything, so an invalid id leaves the criterion untouched.
    if (!Id.isValidPkId(referenceId))
    {
      throw new KeyNotFoundException("Invalid " + name() + " reference: " + referenceId);
    }
    // The type is set before set(...) and the uid after it; containsReference and getLabel read
    // the type together with the stored values.
    criterion.setReferenceType(this);
    set(criterion, referenceId);
    criterion.setReferenceUid(referenceId.toExternalString());
  }

  public boolean containsReference(DeploymentCriterion criterion)
  {
    // Default check: true only when the criterion is of this kind and the column this kind reads
    // holds a valid pk id. So a Course criterion does not count as containing an Organization
    // reference, even though both read the course id.
    return criterion.getReferenceType() == this && Id.isValidPkId(getReference(criterion));
  }

  /**
   * Label of the loaded object the criterion refers to; its id unless the kind knows better.
   */
  protected String getReferentLabel(Identifiable referent)
  {
    // Used by Node, Term and PortalRole, which do not override it.
    return referent.getId().toExternalString();
  }

  /**
   * Fills the criterion's label from the object it refers to, as loaded with it.
   */
  public void setTransientFields(DeploymentCriterion criterion, Identifiable referent)
  {
    // A null referent leaves the label unchanged.
    if (referent != null)
    {
      criterion.setLabel(getReferentLabel(referent));
    }
  }

  public String getDefaultLabel(DeploymentCriterion criterion)
  {
    // The constant's name, such as "PortalRole"; no constant here overrides it.
    return name();
  }

  /**
   * The kind of criterion followed by the uid of what it refers to, for messages about it.
   */
  public String getLabel(DeploymentCriterion criterion)
  {
    String uid = criterion.getReferenceUid();
    // A Term criterion with reference uid "abc" gives "Term abc"; with an empty uid it gives just
    // "Term".
    return StringUtil.isEmpty(uid) ? getDefaultLabel(criterion) : getDefaultLabel(criterion) + " " + uid;
  }
}
