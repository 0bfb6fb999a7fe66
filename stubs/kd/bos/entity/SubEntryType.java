// Stand-in for the host platform: the row type of an entry inside an entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name) {
        super(name);
    }
}
