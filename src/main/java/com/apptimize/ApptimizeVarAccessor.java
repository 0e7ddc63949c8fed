/*
 * Public static bridge that lets code outside the package read an ApptimizeVar's package-private
 * fields and current value.
 */
package com.apptimize;

public class ApptimizeVarAccessor {
  public static String getName(ApptimizeVar<?> variable) {
    return variable.name;
  }

  public static String getType(ApptimizeVar<?> variable) {
    return variable.type;
  }

  public static String getNestedType(ApptimizeVar<?> variable) {
    return variable.nestedType;
  }

  /**
   * Builds the key with MessageFormatter.formatKey; nestedType is null for variables made by
   * ApptimizeVar.of.
   */
  public static String getQualifiedName(ApptimizeVar<?> variable) {
    return MessageFormatter.formatKey(variable.type, variable.nestedType, variable.name);
  }

  public static <T> T getDefaultValue(ApptimizeVar<T> variable) {
    return variable.defaultValue;
  }

  /**
   * Goes through value(), so an experiment's override is returned.
   */
  public static <T> T getValue(ApptimizeVar<T> variable) {
    return variable.value();
  }
}
