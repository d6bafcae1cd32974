/*
 * Picture formats; Image stores them by name, so renaming breaks stored rows.
 */
package z9.om;

public enum ImageFormat {
    JPEG, PNG, GIF, BMP, TIFF
}
