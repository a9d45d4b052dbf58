package blackboard.platform.blog;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A file attached to a blog or journal entry; the file itself lies in the blog's folder of the
 * course's files.
 */
@Table("blog_entry_files")
public class BlogEntryFile extends AbstractIdentifiable
  {
  public static final DataType DATA_TYPE = new DataType(BlogEntryFile.class);

  @Column("blog_entry_pk1")
  @RefersTo(BlogEntry.class)
  private Id blogEntryId;

  @Column(value = "file_name", multiByte = true)
  private String name;

  @Column(value = "link_name", multiByte = true)
  private String linkName;

  @Column("file_size")
  private long size;

  public Id getBlogEntryId()
    {
    return blogEntryId;
    }

  public void setBlogEntryId(Id blogEntryId)
    {
    this.blogEntryId = blogEntryId;
    }

  public String getName()
    {
    return name;
    }

  public void setName(String name)
    {
    this.name = name;
    }

  public String getLinkName()
    {
    return linkName;
    }

  public void setLinkName(String linkName)
    {
    this.linkName = linkName;
    }

  public long getSize()
    {
    return size;
    }

  public void setSize(long size)
    {
    this.size = size;
    }
  }
