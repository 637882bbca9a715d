package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

public interface MatUseService {

	public Map<String, String> importMatUse(List<Long> orgIds, Long periodId, List<Long> matIds, List<Long> useIds,
			String fileName, String filePath, String operator);

	/**
	 * Overload that takes rows as maps, not id lists and a source file.
	 */
	public Map<String, String> importMatUse(Long periodId, List<Map<String, Object>> docData, String fileName,
			String errorrptpath, String operator);
}
