/*
 * Exposes the common module's CadEmptyUtils under the algox utils package, unchanged.
 */
package kd.macc.cad.algox.utils;

public class CadEmptyUtils extends kd.macc.cad.common.utils.CadEmptyUtils {
}
