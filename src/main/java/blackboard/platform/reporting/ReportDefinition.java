/*
 * Models one report definition row in report_def, with each persisted field tied to a column
 * through @Column, plus a list of tags outside that mapping. Name, title and description are
 * stored as keys: the public getters look each one up in the common bundle of the report package
 * named by packageName for the current locale, and fall back to the stored text when there is no
 * entry, while the getPersistent methods return the raw column values. Derived views include a
 * package label, the end time of the last run, a joined tag string and whether the provider offers
 * only static formats. Definitions sort by their localized name.
 */
package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.InsertUse;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.reporting.service.ReportPackageManagerFactory;
import blackboard.platform.reporting.service.ReportProvider;
import blackboard.platform.reporting.service.ReportProviderServiceFactory;
import blackboard.platform.tagging.Tag;
import blackboard.platform.validation.constraints.NotEmpty;
import blackboard.platform.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

@Table("report_def")
public class ReportDefinition extends AbstractIdentifiable implements Comparable<ReportDefinition>
{

  public static final DataType DATA_TYPE = new DataType(ReportDefinition.class);

  @Column(value = "name", def = "name", multiByte = true)
  private String _name;

  @Column(value = "title", def = "title", multiByte = true)
  private String _title;

  @Column(value = "description", def = "description", multiByte = true)
  private String _description;

  @Column(value = "package_name", def = "packageName", multiByte = true)
  private String _packageName;

  @Column(value = "catalog_file", def = "catalogFile", multiByte = true)
  private String _catalogFile;

  @Column(value = "definition_file", def = "definitionFile", multiByte = true)
  private String _definitionFile;

  @Column(value = "parameter_handler", def = "customParameterHandler", multiByte = true)
  private String _customParameterHandler;

  @Column(value = "source", def = "source", multiByte = true)
  private String _source;

  @Column(value = "scheduled_ind", def = "scheduled")
  private boolean _scheduled = false;

  @Column(value = "system_avail_ind", def = "systemAvailability")
  private boolean _systemAvailability = true;

  @Column(value = "context_avail", def = "contextAvailability")
  private Availability _contextAvailability = Availability.All;

  @Column(value = "dtmodified", def = "modifiedDate")
  @InsertUse(Use.None)
  @UpdateUse(Use.None)
  private Calendar _modifiedDate;

  @Column(value = "imported_date", def = "importedDate")
  private Calendar _importedDate;

  @Column(value = "version", def = "version", multiByte = true)
  private String _version = "1.0.0.0";

  @Column(value = "last_run_date", def = "lastRunDate")
  private Calendar _lastRunDate;

  @Column(value = "last_run_duration", def = "lastRunDuration")
  private Long _lastRunDuration;

  @Column(value = "provider", def = "provider")
  private String _provider;

  @Column(value = "plugins_pk1", def = "plugInId")
  @RefersTo(PlugIn.class)
  private Id _plugInId;
  
  private List<Tag> _tags;
  
  public String getName()
  {
     // Returns the bundle text whose key is the stored name, or the stored name itself when the
     // package bundle has no such key; a null name stays null.
     return getCommonBundleString(getPersistentName());
  }

  /**
   * Return the name corresponding to this definition's "name" column value
   * from the database, instead of looking up a name in the resource bundle.
   * 
   * @return the persisted name
   */
  @NotEmpty(message = "definition.name.required")
  @NotNull(message = "definition.name.required")
  public String getPersistentName()
  {
    return _name;
  }

  public void setName(String name)
  {
    this._name = name;
  }

  public String getTitle()
  {
    // Same lookup as getName, keyed by the stored title.
    return getCommonBundleString(getPersistentTitle());
  }
  
  /**
   * Return the title corresponding to this definition's "title" column value
   * from the database, instead of looking up a title in the resource bundle.
   * 
   * @return the persisted title
   */
  @NotEmpty(message = "definition.title.required")
  @NotNull(message = "definition.title.required")
  public String getPersistentTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    this._title = title;
  }

  public boolean getSystemAvailability()
  {
    return _systemAvailability;
  }

  public void setSystemAvailability(boolean systemAvailability)
  {
    this._systemAvailability = systemAvailability;
  }

  @NotNull(message = "definition.availability.required")
  public Availability getContextAvailability()
  {
    return _contextAvailability;
  }

  public void setContextAvailability(Availability availability)
  {
    this._contextAvailability = availability;
  }

  public String getDescription()
  {
	  // Same lookup keyed by the stored description; a null description comes back as null without
	  // touching the package.
	  return getCommonBundleString(getPersistentDescription());
  }
  
  public String getPersistentDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    this._description = description;
  }

  public boolean isScheduled()
  {
    return _scheduled;
  }

  public void setScheduled(boolean scheduled)
  {
    this._scheduled = scheduled;
  }

  public Calendar getModifiedDate()
  {
    return _modifiedDate;
  }

  public void setModifiedDate(Calendar modifiedDate)
  {
    this._modifiedDate = modifiedDate;
  }

  public String getPackageName()
  {
    return _packageName;
  }

  public String getPackageLabel()
  {
    // For package name "sample" the key is "sample.label"; getCommonBundleString hands back that
    // key unchanged when it is missing, which is what the equality test below detects.
    String labelKey = getPackageName() + ".label";
    String label = getCommonBundleString(labelKey);
    if(label.equals(labelKey))
    {
    	// didn't find the id of the bundle
    	// just use the package name instead
      label = getPackageName();
    }
    return label;
  }

  public void setPackageName(String packageName)
  {
    this._packageName = packageName;
  }

  public String getCatalogFile()
  {
    return _catalogFile;
  }

  public void setCatalogFile(String catalogFile)
  {
    this._catalogFile = catalogFile;
  }

  public String getDefinitionFile()
  {
    return _definitionFile;
  }

  public void setDefinitionFile(String definitionFile)
  {
    this._definitionFile = definitionFile;
  }

  public Calendar getLastRunDate()
  {
    return _lastRunDate;
  }

  public void setLastRunDate(Calendar lastRunDate)
  {
    this._lastRunDate = lastRunDate;
  }

  public Calendar getLastRunEndDate()
  {
    // Both parts are needed; if either is null there is no known end time.
    if(getLastRunDate() != null && getLastRunDuration() != null)
    {
      // Cloned so that adding the duration does not move the stored last-run date.
      Calendar cal = (Calendar)getLastRunDate().clone();
      // The duration is taken as milliseconds: a run starting at 10:00:00.000 with duration 90000
      // ends at 10:01:30.000.
      cal.add(Calendar.MILLISECOND, getLastRunDuration().intValue());
      return cal;
    }
    else
    {
      return null;
    }
  }

  public Long getLastRunDuration()
  {
    return _lastRunDuration;
  }

  public void setLastRunDuration(Long lastRunDuration)
  {
    this._lastRunDuration = lastRunDuration;
  }

  public String getSource()
  {
    return _source;
  }

  public void setSource(String source)
  {
    this._source = source;
  }

  public Calendar getImportedDate()
  {
    return _importedDate;
  }

  public void setImportedDate(Calendar importedDate)
  {
    this._importedDate = importedDate;
  }

  public boolean isImported()
  {
    // A definition counts as imported exactly when an import date is set.
    return getImportedDate() != null;
  }

  public String getCustomParameterHandler()
  {
    return _customParameterHandler;
  }

  public void setCustomParameterHandler(String promptBuilderClassname)
  {
    this._customParameterHandler = promptBuilderClassname;
  }

  public String getVersion()
  {
    return _version;
  }

  public void setVersion(String version)
  {
    this._version = version;
  }

  public String getProvider()
  {
    return _provider;
  }

  public void setProvider(String provider)
  {
    this._provider = provider;
  }

  public Id getPlugInId()
  {
    return _plugInId;
  }

  public void setPlugInId(Id plugInId)
  {
    this._plugInId = plugInId;
  }

  public void setTags(List<Tag> tags)
  {
    _tags = tags;
  }
  
  
  public void addTag(Tag tag)
  {
    // Creates the list on first use, so addTag works whether or not setTags was called.
    if(null == _tags)
    {
      _tags = new ArrayList<Tag>();
    }
    
    _tags.add(tag);
  }
  
  public List<Tag> getTags()
  {
    return _tags;
  }
  
  /**
   * Return list of tags.
   * @return  string of tags
   */
  public String getTagsList()
  {
    String emptyTag = " ";
    
    // A null or empty tag list yields a single space rather than an empty string.
    if(null == _tags || _tags.size() == 0)
    {
      return emptyTag;
    }
    
    String resultString = null;
    try
    {
      final BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("common");
      for (Tag tag : _tags)
      {
        if (tag != null)
        {
          // The first non-null tag starts the result; each later one is merged with it through the
          // common bundle's comma separator pattern, so tags "a", "b", "c" become
          // format(format("a","b"),"c"). Null tags are skipped.
          if (resultString == null)
            resultString = tag.getValue();
          else
            resultString = bundle.getString("common.list.separator.comma", resultString, tag.getValue());
        }
      }
    }
    catch (MissingResourceException e)
    {
      // keep whatever was joined so far
    }
    // If no tag was non-null, the single-space placeholder is returned.
    return resultString == null ? emptyTag : resultString;
  }


  public boolean isStaticOnly()
  {
    // Looks up the provider by this definition's provider name and asks which formats it supports
    // for this definition.
    ReportProvider provider = ReportProviderServiceFactory.getInstance().getProvider(getProvider());
    ReportProvider.Format[] supportedFormats = provider.getSupportedFormats(this);
    
    // Any non-static format makes the answer false; with no formats at all the loop never runs and
    // the result is true.
    for(ReportProvider.Format format : supportedFormats)
    {
      if(!format.isStaticFormat())
      {
        return false;
      }
    }
    
    return true;
  }

  @Override
  public int compareTo(ReportDefinition other)
  {
    // Orders by the localized name, so the sort order can differ by locale and by what the package
    // bundle holds.
    return getName().compareTo(other.getName());
  }
  
  private String getCommonBundleString(String key)
  {
    // A null key is returned as is, without looking up the package.
    if(key == null)
    {
      return key;
    }
    try
    {
      // Resolves the package on each call and uses its common bundle for the current locale.
      ReportPackage pkg = ReportPackageManagerFactory.getInstance().getPackage(getPackageName());
      ResourceBundle bundle = pkg.getCommonBundle(LocaleManagerFactory.getInstance().getLocale().getLocaleObject());
      // When the package has no common bundle, ReportPackage returns a bundle that throws
      // MissingResourceException for every key, so that case also ends in the catch below and the
      // key itself is returned.
      return bundle.getString(key);
    }
    catch (MissingResourceException mre)
    {
      //do nothing
    }
    return key;
  }
  
  /**
   * The stored codes are listed in the same order as the constants below.
   */
  @EnumValueMapping(values={"A","S","C"})
  public enum Availability
  {
    /**
     * The Report Definition is available for all courses and organizations.
     */
    All,
    /**
     * The Report Definition is available for specific courses and organizations
     */
    Selected,
    /**
     * The Report Definition is available for specific courses and organizations
     * and any child organizations of the selected organizations.
     */
    SelectedWithChildren
  }
}
