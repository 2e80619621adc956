/*
 * Empty abstract class with no members, so subclasses inherit nothing from it.
 */
package com.syrerix.activity;

public abstract class ActivityMarkerBase {
}
