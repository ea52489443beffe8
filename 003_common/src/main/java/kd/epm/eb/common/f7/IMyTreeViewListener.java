package kd.epm.eb.common.f7;

import java.util.List;

/**
 * Receives tree node ids that were opened and closed in one folding change.
 */
public interface IMyTreeViewListener {
    void changeFoldingStatus(List<String> openIds, List<String> closeIds);
}
