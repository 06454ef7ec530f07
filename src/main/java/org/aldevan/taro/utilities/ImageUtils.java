package org.aldevan.taro.utilities;

/**
 * Exists only to expose the inherited helpers under this package with a non-instantiable type.
 */
public final class ImageUtils extends org.raltalor.collect.android.customization.utils.ImageUtils {

  /**
   * Disable default constructor as this is a Helper class
   */
  private ImageUtils() {
  }
}
