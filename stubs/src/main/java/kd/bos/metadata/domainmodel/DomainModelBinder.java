// Stand-in for the host's DomainModelBinder: binds the types of a domain model for a serializer.
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    private final DomainModelType modelType;

    public DomainModelBinder(DomainModelType modelType) {
        this.modelType = modelType;
    }
}
