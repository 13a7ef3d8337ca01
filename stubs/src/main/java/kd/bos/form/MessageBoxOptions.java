// Stand-in for the host's MessageBoxOptions enum.
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel, AbortRetryIgnore, RetryCancel, Cancel
}
