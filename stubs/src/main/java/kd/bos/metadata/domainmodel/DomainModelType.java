// Stand-in for the host's DomainModelType: a named domain model whose types a serializer binds.
package kd.bos.metadata.domainmodel;

public class DomainModelType {
    private final String name;

    private DomainModelType(String name) {
        this.name = name;
    }

    public static DomainModelType getDomainModelType(String name, boolean extended) { return new DomainModelType(name); }

    public String getName() { return name; }
}
