// Stand-in for the host platform: the view a form plug-in talks to (see FormView).
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.DataModel;

/**
 * Declares only some of the platform IFormView's methods; close, for one, is absent.
 */
public interface IFormView {
    DataModel getModel();

    PageCache getPageCache();

    FormShowParameter getFormShowParameter();

    Object getControl(String key);

    void showForm(FormShowParameter parameter);

    void updateView(String key);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void invokeOperation(String operateKey, OperateOption option);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);
}
