/*
 * Adds a virtual-model flag and member id search to the lazy tree handler.
 */
package kd.epm.eb.common.lazytree;

import java.util.List;

/**
 * 可用于虚拟体系的懒加载树处理：另可按文本搜索成员
 */
public interface IVirtualModelLazyTreeHandle extends ILazyTreeHandler {

    boolean isVirtualModel();

    /** 名称含搜索文本的成员 ID */
    List<Long> searchMember(String searchText);
}
