package blackboard.platform.security.validation;

import java.util.List;

/**
 * 验证处理程序
 */
public interface ValidationHandler {
    /**
     * 验证是否为有效的目录路径
     *
     * @param value 验证对象
     * @return 布尔值
     */
    boolean isValidDirectoryPath(String value);

    /**
     * 验证是否为有效的文件名
     *
     * @param value 验证对象
     * @return 布尔值
     */
    boolean isValidFilename(String value);

    /**
     * 验证是否为有效的GUID
     *
     * @param value 验证对象
     * @return 布尔值
     */
    boolean isValidGuid(String value);

    /**
     * 验证是否为有效的数字
     *
     * @param value 验证对象
     * @return 布尔值
     */
    boolean isValidNumber(String value);

    /**
     * 验证是否为有效的数字，允许多个数字
     *
     * @param value            验证对象
     * @param expectedNumCount 预期的数量
     * @return 布尔值
     */
    boolean isValidNumber(String value, int expectedNumCount);

    /**
     * 验证文本是否安全
     *
     * @param value 验证对象
     * @return 布尔值
     */
    boolean isValidSafeText(String value);

    /**
     * 验证文本是否安全
     *
     * @param value          验证对象
     * @param maxValueLength 有效长度
     * @return 布尔值
     */
    boolean isValidSafeText(String value, int maxValueLength);

    /**
     * 验证是否为一个安全的请求参数
     *
     * @param value 验证对象
     * @return 布尔值
     */
    boolean isValidSafeParameter(String value);

    /**
     * 验证是否为一个安全的请求参数
     *
     * @param value          验证对象
     * @param maxValueLength 有效长度
     * @return 布尔值
     */
    boolean isValidSafeParameter(String value, int maxValueLength);

    /**
     * 验证是否为安全的排序依据参数
     *
     * @param value 验证对象
     * @return 布尔值
     */
    boolean isValidSortBy(String value);

    /**
     * 验证是否为有效的主键
     *
     * @param value 验证对象
     * @return 布尔值
     */
    boolean isValidPkId(String value);

    /**
     * 验证邮箱是否有效
     *
     * @param value 验证对象
     * @return 布尔值
     */
    boolean isValidEmail(String value);

    /**
     * 验证是否为有效的URL
     *
     * @param value 验证对象
     * @return 布尔值
     */
    boolean isValidURL(String value);

    /**
     * 验证是否为有效的角色ID
     *
     * @param value 验证对象
     * @return 布尔值
     */
    boolean isValidRoleId(String value);

    /**
     * 验证是否为有效的枚举类型
     *
     * @param value            验证对象
     * @param enumeratedFormat 枚举类真实形式
     * @return 布尔值
     */
    boolean isValidEnumeratedType(Enum<?> enumeratedFormat, String value);

    /**
     * 验证是否为有效的本地链接
     *
     * @param value    验证对象
     * @param localUrl 跳转地址
     * @return 布尔值
     */
    boolean isValidLocalURL(String value, String localUrl);

    /**
     * 验证是否为有效的文本
     *
     * @param value 验证对象
     * @return 布尔值
     */
    boolean isValidUntrustedText(String value);


    /**
     * 验证是否为有效的列表项
     *
     * @param value        验证对象
     * @param allowedItems 允许列表
     * @return 布尔值
     */
    boolean isValidListItem(String value, List<String> allowedItems);

    /**
     * 验证是否为有效项
     *
     * @param value     验证对象
     * @param valueType 值类型
     * @return 布尔值
     */
    boolean isValidInput(String value, String valueType);


    /**
     * 验证是否为有效项
     *
     * @param value     验证对象
     * @param valueType 值类型
     * @param keyName   key的名字
     * @return 布尔值
     */
    boolean isValidInput(String value, String valueType, String keyName);

    /**
     * 验证是否为有效项
     *
     * @param value          验证对象
     * @param valueType      值类型
     * @param keyName        key的名字
     * @param maxValueLength 有效长度
     * @return 布尔值
     */
    boolean isValidInput(String value, String valueType, String keyName, int maxValueLength);


}
