package blackboard.platform.contentsystem.data;

/**
 * A user's saved choices in the metadata picker.
 */
public interface IMetadataPickerUserPreference
{
}
