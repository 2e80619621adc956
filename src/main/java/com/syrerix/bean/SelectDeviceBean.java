/*
 * Declares no fields or methods, so an instance carries no state and is only marked Serializable.
 */
package com.syrerix.bean;

import java.io.Serializable;

public class SelectDeviceBean implements Serializable {
}
