/*
 * Public mutable pair of a name and a list of file strings, stored as given.
 */
package co.jalvanor.writer.sync.files;

import java.util.ArrayList;

public final class NamedFileList {

    public String name;

    public ArrayList<String> files;

    public NamedFileList(String name, ArrayList<String> files) {
        this.name = name;
        this.files = files;
    }
}
