/*
 * An empty final class with no fields or methods.
 */
package co.jalvanor.writer.sync.ui;

public final class UiUtils {
}
