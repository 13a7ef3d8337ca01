// Stand-in for the host's LinkEntryType: the row type of a link entry.
package kd.bos.entity;

public class LinkEntryType extends EntryType {
}
