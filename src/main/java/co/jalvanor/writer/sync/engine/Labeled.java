/*
 * Contract for objects that expose a text label through getLabel.
 */
package co.jalvanor.writer.sync.engine;

public interface Labeled {
    public String getLabel();
}
