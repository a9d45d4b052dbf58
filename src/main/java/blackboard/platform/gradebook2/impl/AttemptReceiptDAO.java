package blackboard.platform.gradebook2.impl;

import blackboard.data.gradebook.impl.AttemptReceipt;
import blackboard.data.gradebook.impl.AttemptReceiptFile;
import blackboard.persist.dao.impl.SimpleDAO;

/**
 * DAO for the receipts of submitted attempts and their files.
 */
public class AttemptReceiptDAO extends SimpleDAO<AttemptReceipt>
{
  public static AttemptReceiptDAO get()
  {
    return new AttemptReceiptDAO();
  }

  private AttemptReceiptDAO()
  {
    super(AttemptReceipt.class);
  }

  /**
   * Saves the receipt, then each of its files pointing at it.
   */
  @Override
  public void persist(AttemptReceipt receipt)
  {
    // The receipt is saved first, so its id exists before the files are pointed at it.
    super.persist(receipt);
    // When the file list is null, only the receipt is saved.
    if (receipt.getAttemptReceiptFiles() != null)
    {
      SimpleDAO<AttemptReceiptFile> fileDao = new SimpleDAO<AttemptReceiptFile>(AttemptReceiptFile.class);
      for (AttemptReceiptFile file : receipt.getAttemptReceiptFiles())
      {
        file.setAttemptReceiptId(receipt.getId());
        fileDao.persist(file);
      }
    }
  }
}
