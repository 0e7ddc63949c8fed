package com.apptimize;

public class ApptimizeVarAccessor {
  public static String getName(ApptimizeVar<?> v) {
    return v.name;
  }

  public static String getType(ApptimizeVar<?> v) {
    return v.type;
  }

  public static String getNestedType(ApptimizeVar<?> v) {
    return v.nestedType;
  }

  public static String getQualifiedName(ApptimizeVar<?> v) {
    return MessageFormatter.formatKey(v.type, v.nestedType, v.name);
  }

  public static <T> T getDefaultValue(ApptimizeVar<T> v) {
    return v.defaultValue;
  }

  public static <T> T getValue(ApptimizeVar<T> v) {
    return v.value();
  }
}
