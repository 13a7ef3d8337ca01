// Stand-in for the host's HyperLinkClickListener.
package kd.bos.form.events;

@FunctionalInterface
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
