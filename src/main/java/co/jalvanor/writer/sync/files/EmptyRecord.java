/*
 * A final class with no fields, constructors or methods of its own.
 */
package co.jalvanor.writer.sync.files;

public final class EmptyRecord {
}
