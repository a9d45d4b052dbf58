/*
 * Models a persisted pairing of an application string with a label, storing both as named
 * attributes in the inherited attribute map. setLabel and getPersistentLabel work on the raw
 * stored value, while getLabel uses that value as a key into a resource bundle, and validate
 * rejects objects with no application string.
 */
package blackboard.data.navigation;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;

@SuppressWarnings("unused")
public class ApplicationLabel extends BbObject
{
  private static final long serialVersionUID = -1248158504197928953L;
  public static final DataType DATA_TYPE = new DataType(ApplicationLabel.class);
  /**
   * Bundle that getLabel looks the stored label up in; it is private, so a subclass that needs
   * another bundle must override getLabel.
   */
  private static final String RESOURCE_BUNDLE = "application_label";
  
  @SuppressWarnings({ "nls" })
  public ApplicationLabel()
  {
    // Both attributes start out null, so a fresh object fails validate until setApplication is
    // given a non-empty value.
    _bbAttributes.setString("Application", null);
    _bbAttributes.setString("Label", null);
  }

  @SuppressWarnings({ "nls" })
  public String getApplication()
  {
    return(_bbAttributes.getSafeString("Application"));
  }

  @SuppressWarnings({ "nls" })
  public void setApplication(String strApplication)
  {
    _bbAttributes.setString("Application", strApplication);
  }

  @SuppressWarnings({ "nls" })
  public String getPersistentLabel()
  {
    return(_bbAttributes.getSafeString("Label"));
  }

  @SuppressWarnings({ "nls" })
  public String getLabel()
  {
    // The stored label is the lookup key, so the text returned depends on the application_label
    // bundle rather than being the stored value as is.
    return(LocalizationUtil.getBundleString(RESOURCE_BUNDLE, getPersistentLabel()));
  }

  @SuppressWarnings({ "nls" })
  public void setLabel(String strLabel)
  {
    _bbAttributes.setString("Label", strLabel);
  }

  @Override
  public DataType getDataType()
  {
    return(ApplicationLabel.DATA_TYPE);
  }

  /*
   * Throws an exception when required fields are not filled in.
   */
  @Override
  @SuppressWarnings({ "nls" })
  public void validate() throws ValidationException
  {
    ValidationException ve = new ValidationException();
    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("data_validation");

    String required = bundle.getString("required");
    String application =  bundle.getString("required.application");

    // Only the application is required; an empty label still passes validation.
    if (getApplication() == null || getApplication().length() == 0)
      ve.addWarning(new ValidationWarning(required, application));

    if (ve.getWarnings().size() > 0)
      throw ve;
  }
  //CHECKSTYLE:SUPPRESS FINAL LINE
}
