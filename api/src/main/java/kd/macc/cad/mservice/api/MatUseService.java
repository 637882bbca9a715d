/*
 * Declares two importMatUse overloads that each return a string-keyed map of strings: one takes id
 * lists plus identifiers, the other a period id with row maps.
 */
package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

public interface MatUseService {

	public Map<String, String> importMatUse(List<Long> mftOrderEntryIds, Long acctOrg, List<Long> costCenters,
			List<Long> manuOrgIds, String appNum, String entityId, String progressId);

	/**
	 * Overload that takes rows as maps, not id lists.
	 */
	public Map<String, String> importMatUse(Long periodId, List<Map<String, Object>> docData, String fileName,
			String errorrptpath, String operator);
}
