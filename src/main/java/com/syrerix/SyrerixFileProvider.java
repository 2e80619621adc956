/*
 * Empty subclass of FileProvider that inherits all of its content URI behaviour unchanged.
 */
package com.syrerix;

import androidx.core.content.FileProvider;

public class SyrerixFileProvider extends FileProvider {
}
