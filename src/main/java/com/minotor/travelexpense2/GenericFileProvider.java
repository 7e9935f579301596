/*
 * Subclasses the library FileProvider with no changes, inheriting all its behavior.
 */
package com.minotor.travelexpense2;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
