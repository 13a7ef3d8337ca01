// Stand-in for the host's IConfirmCallBack: hears the answer to a confirm box.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    default void confirmCallBack(MessageBoxClosedEvent e) {
    }
}
