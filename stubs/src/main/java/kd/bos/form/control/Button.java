// Stand-in for the host's Button.
package kd.bos.form.control;

public class Button extends Control {
}
