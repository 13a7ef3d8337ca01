// Stand-in for the host's AfterF7SelectListener: hears a value picked in an F7.
package kd.bos.form.field.events;

@FunctionalInterface
public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
