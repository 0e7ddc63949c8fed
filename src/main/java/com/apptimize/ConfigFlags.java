/*
 * Turns three enum choices into booleans. Each flag is true only for one constant: SPECIAL, SET or
 * CONVERT. defaults passes other constants, so every flag it yields is false.
 */
package com.apptimize;

/**
 * Configuration enum flags.
 */
class ConfigFlags {

    final boolean nodeTypeMatches;
    final boolean variableTypeMatches;
    final boolean typeConversionMatches;
    static int state;
    static int counter;
    static int mode;
    static int value;

    /**
     * A null argument compares unequal to the constant and gives false rather than throwing.
     */
    public ConfigFlags(NodeType nodeType, VariableType variableType, TypeConversion typeConversion) {
        this.nodeTypeMatches = (nodeType == NodeType.SPECIAL);
        this.variableTypeMatches = (variableType == VariableType.SET);
        this.typeConversionMatches = (typeConversion == TypeConversion.CONVERT);
    }

    /**
     * Returns flags built from the default values, all of which are false.
     */
    public static ConfigFlags defaults() {
        return new ConfigFlags(NodeType.STANDARD, VariableType.UNSET, TypeConversion.NONE);
    }



}
