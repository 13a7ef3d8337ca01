// Stand-in for the host's Label: its text goes to the log.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) { log("text " + key + " = " + text); }
}
