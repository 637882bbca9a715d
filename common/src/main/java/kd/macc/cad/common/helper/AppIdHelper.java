/*
 * Resolves the app number of a form view, falling back to "sca" when the show parameter's app id
 * is null or blank.
 */
package kd.macc.cad.common.helper;

import kd.bos.form.IFormView;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class AppIdHelper {

    public static String getCurAppNumAndDefaultSca(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        return CadEmptyUtils.isEmpty(appId) ? "sca" : appId;
    }
}
