package com.apptimize;

/**
 * Kind of configuration node.
 */
enum NodeType {
    STANDARD, SPECIAL
}
