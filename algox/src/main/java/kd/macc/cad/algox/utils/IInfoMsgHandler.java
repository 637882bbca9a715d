/*
 * Callback that receives finished text, such as CadDataSetXLogUtil's row dumps.
 */
package kd.macc.cad.algox.utils;

public interface IInfoMsgHandler {
    void dealInfoMsg(String infoMsg);
}
