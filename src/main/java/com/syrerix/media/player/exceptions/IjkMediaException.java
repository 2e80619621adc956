/*
 * Checked exception with no fields; its fixed serial version keeps serialized instances
 * compatible.
 */
package com.syrerix.media.player.exceptions;

public class IjkMediaException extends Exception {
    private static final long serialVersionUID = 7234796519009099506L;
}
