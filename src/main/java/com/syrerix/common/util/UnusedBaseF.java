/*
 * Declares an abstract class with no fields, constructors or methods.
 */
package com.syrerix.common.util;

public abstract class UnusedBaseF {
}
