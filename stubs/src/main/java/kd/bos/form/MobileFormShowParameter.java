// Stand-in for the host's MobileFormShowParameter: a form shown on a mobile client.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
