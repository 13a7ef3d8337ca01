// Stand-in for the host's MessageBoxResult enum.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No, Abort, Retry, Ignore
}
