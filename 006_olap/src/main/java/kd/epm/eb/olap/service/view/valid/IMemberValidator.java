/*
 * Defines an extension check hung on a MemberValidator. valid checks one member, batchValid checks
 * members keyed by string, and setMemValidator links the check to its owner.
 */
package kd.epm.eb.olap.service.view.valid;

import java.util.Map;

import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;

/**
 * 注册到成员校验类上的扩展校验：逐个成员校验与整批校验
 */
public interface IMemberValidator {

    ValidResult<?> valid(IMemberVO member);

    ValidResult<?> batchValid(Map<String, IMemberVO> members);

    /**
     * 注册时传入所在的成员校验类，扩展校验可读取其中已加载的成员
     */
    void setMemValidator(MemberValidator memValidator);
}
