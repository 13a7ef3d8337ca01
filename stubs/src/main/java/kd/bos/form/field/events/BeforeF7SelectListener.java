// Stand-in for the host's BeforeF7SelectListener: hears an F7 about to open.
package kd.bos.form.field.events;

@FunctionalInterface
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
