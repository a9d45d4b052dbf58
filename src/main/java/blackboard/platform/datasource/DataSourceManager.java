package blackboard.platform.datasource;

import blackboard.data.datasource.BbDataSource;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.datasource.DataSourceSearch;

import java.util.List;

/**
 * Facade for managing DataSources
 */
public interface DataSourceManager
{
  /**
   * Name of the batchUid used as the default data source.
   */
  public static final String DEFAULT_SOURCE = "SYSTEM";

  /**
   * Helpful in detecting when BbDataSources being created violate the
   * UniqueConstraint
   */
  public static final String DUPLICATE_BATCHUID_CONSTRAINT = "data_source_ak1";

  /**
   * Create DataSource instance with specified parameters and persist it
   * 
   * @param batchUid
   *          dataSource's batchUid
   * @param description
   *          dataSource's description
   * @return the DataSource instance
   */
  public BbDataSource createDataSource(String batchUid, String description);

  /**
   * Update DataSource with all properties from dataSource. dataSource.getId()
   * must be valid or IllegalArgumentException will be thrown.
   * 
   * @param dataSource
   *          To update
   */
  public void updateDataSource(BbDataSource dataSource);

  /**
   * Removes a DataSource.
   * 
   * @param dataSourceId
   */
  public void removeDataSource(Id dataSourceId);

  /**
   * Removes a DataSource by batchUid.
   * 
   * @param batchUid
   */
  public void removeByBatchUid(String batchUid) throws KeyNotFoundException;

  /**
   * Verify that a dataSource exists.
   * 
   * @param batchUid
   *          datasource's batchUid
   * @return True if dataSource exists, false otherwise.
   */
  public boolean isExistingDataSource(String batchUid);

  /**
   * @param batchUid
   *          datasource's batchUid
   * @return the Id of the DataSource
   * @throws KeyNotFoundException
   *           if no dataSource entry exists in learn
   */
  public Id getDataSourceId(String batchUid) throws KeyNotFoundException;

  /**
   * loads a DataSource by batchUid. If the dataSource does not already exist in
   * Learn then it will be created.
   * 
   * @param batchUid
   * @return Id of the dataSource
   */
  public Id loadOrCreateDataSourceForBatchUid(String batchUid);

  /**
   * @return A list of all DataSources in LMS
   */
  public List<BbDataSource> loadAll();

  /**
   * @return A list of all DataSources that match the DataSourceSearch values.
   */
  public List<BbDataSource> loadByDataSourceSearch(DataSourceSearch dataSourceSearch);

  /**
   * @param dataSourceId
   * @return The DataSource with a matching id
   * @throws KeyNotFoundException
   *           if no dataSource entry exists in learn
   */
  public BbDataSource loadById(Id dataSourceId) throws KeyNotFoundException;

  /**
   * @param batchUid
   *          the batchUid
   * @return The DataSource with a matching BatchUid
   * @throws KeyNotFoundException
   *           if no dataSource entry exists in learn
   */
  public BbDataSource loadByBatchUid(String batchUid) throws KeyNotFoundException;
}
