package kd.macc.cad.formplugin.feealloc;

import kd.bos.form.IFormView;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * List plug-in of the allocation bills; also shows an allocation run's outcome on a view.
 */
public class MfgAllocBaseListPlugin extends BaseOrgAndCostAccountListPlugin {
    public static void viewAllocResult(MfgAllocResult result, IFormView view) {
        if (result.isSuccess()) {
            view.showSuccessNotification(result.getMessage());
        } else {
            view.showErrorNotification(result.getMessage());
        }
    }
}
