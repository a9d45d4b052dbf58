/*
 * Records one file listed on an attempt receipt: the file's id, name and byte size, plus the id of
 * the receipt it belongs to. The file values are copied from either an individual attempt file or
 * a group attempt file.
 */
package blackboard.data.gradebook.impl;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.content.ContentFile;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.gradebook2.GroupAttemptFile;
import blackboard.util.FileUtil;

import java.io.Serializable;

@Table(value = "attempt_receipt_file")
public class AttemptReceiptFile extends AbstractIdentifiable implements Serializable
{
  private static final long serialVersionUID = 8292963897288432081L;

  public static final DataType DATA_TYPE = new DataType(AttemptReceiptFile.class);

  /**
   * Neither copying constructor sets this, so setAttemptReceiptId must be called before the row
   * can point at its receipt.
   */
  @Column(value = "attempt_receipt_pk1")
  @RefersTo(AttemptReceipt.class)
  @UpdateUse(Use.None)
  private Id _attemptReceiptId;

  @Column(value = "files_pk1")
  @RefersTo(ContentFile.class)
  @UpdateUse(Use.None)
  private Id _fileId;

  /**
   * Marked multiByte so names in non-ASCII scripts are kept in the column.
   */
  @Column(value = "file_name", multiByte = true)
  @UpdateUse(Use.None)
  private String _fileName;

  @Column(value = "file_size")
  @UpdateUse(Use.None)
  private long _fileSize;

  /**
   * @see blackboard.data.BbObject#getDataType()
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public AttemptReceiptFile()
  {
  }

  /**
   * Takes the file id from the attempt file's own getId().
   */
  public AttemptReceiptFile(AttemptFile attemptFile)
  {
    _fileId = attemptFile.getId();
    _fileName = attemptFile.getName();
    _fileSize = attemptFile.getSize();
  }
  
  /**
   * Takes the id from getFileId() instead, so both constructors store the id of the underlying
   * content file.
   */
  public AttemptReceiptFile(GroupAttemptFile groupAttemptFile)
  {
    _fileId = groupAttemptFile.getFileId();
    _fileName = groupAttemptFile.getName();
    _fileSize = groupAttemptFile.getSize();
  }

  public Id getAttemptReceiptId()
  {
    return _attemptReceiptId;
  }

  public void setAttemptReceiptId(Id attemptReceiptId)
  {
    this._attemptReceiptId = attemptReceiptId;
  }

  public Id getFileId()
  {
    return _fileId;
  }

  public void setFileId(Id fileId)
  {
    this._fileId = fileId;
  }

  public String getFileName()
  {
    return _fileName;
  }

  public void setFileName(String attemptFileName)
  {
    this._fileName = attemptFileName;
  }

  public long getFileSize()
  {
    return _fileSize;
  }

  public void setFileSize(long fileSize)
  {
    this._fileSize = fileSize;
  }
  
  /**
   * Delegates to FileUtil.convertBytesToKBs, the same helper AttemptReceipt uses for its text
   * size.
   */
  public String getFileSizeWithUnits() 
  {
    return FileUtil.convertBytesToKBs(_fileSize);
  }

}
