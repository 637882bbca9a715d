// Stand-in for the host platform: names the plug-in whose confirmCallBack receives the answer to a
// confirmation, and the callback id it gets.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener {
    public final String callBackId;
    public final AbstractFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }
}
