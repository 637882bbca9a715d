// Stand-in for the host platform: the base of a bill form plug-in (a form plug-in whose model is a
// bill).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
