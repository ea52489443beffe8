/*
 * A scheduled task that first updates execution plan status from its parameter map and then pushes
 * the notice title and content to the model's managers through the message center. Plantype "3"
 * marks every plan linked to contentId as executing, "4" with a planId marks that plan finished,
 * and other types change no plan. The push is skipped only when pushmessagecenter is present and
 * does not parse as true.
 */
package kd.epm.eb.task.notice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.enums.adminmode.PlanStatusEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * 体系公告调度任务：把公告推送给模型管理员，并按计划类型更新执行计划状态
 * （plantype 3 为运维开始：计划进入执行中；plantype 4 为关闭体系：计划结束）。
 * 参数由 ScheduleHelper 生成。
 */
public class NoticeScheduleTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(NoticeScheduleTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        // MapUtils.getLong returns null when the key is missing or its value cannot be read as a
        // number.
        Long modelId = MapUtils.getLong(map, "modelId");
        String planType = MapUtils.getString(map, "plantype");
        log.info("NoticeScheduleTask model:" + modelId + ", plantype:" + planType + ", contentId:" + map.get("contentId"));

        if ("3".equals(planType)) {
            updatePlanStatus(new QFilter("announcementcontent", "=", MapUtils.getLong(map, "contentId")), PlanStatusEnum.EXECUTING);
        } else if ("4".equals(planType) && MapUtils.getLong(map, "planId") != null) {
            updatePlanStatus(new QFilter("id", "=", MapUtils.getLong(map, "planId")), PlanStatusEnum.FINISHED);
        }

        // pushmessagecenter is set only by notices that carry it; without it the notice is pushed.
        Object push = map.get("pushmessagecenter");
        // Boolean.parseBoolean ignores case, so "TRUE" or Boolean.TRUE lets the push through,
        // while false, "no" or any other text stops it.
        if (push == null || Boolean.parseBoolean(String.valueOf(push))) {
            sendNotice(modelId, map);
        }
    }

    private void updatePlanStatus(QFilter filter, PlanStatusEnum status) {
        // Only id and status are loaded, which is enough to set the status and save.
        DynamicObject[] plans = BusinessDataServiceHelper.load("eb_mnt_executeplan", "id,status", new QFilter[]{filter});
        if (plans == null || plans.length == 0) {
            return;
        }
        for (DynamicObject plan : plans) {
            plan.set("status", status.getIndex());
        }
        SaveServiceHelper.save(plans);
    }

    private void sendNotice(Long modelId, Map<String, Object> map) {
        if (modelId == null) {
            return;
        }
        Set<Long> receivers = ModelServiceHelper.getManagersByModel(modelId);
        // A model without managers gets no message.
        if (receivers.isEmpty()) {
            return;
        }
        Long senderId = MapUtils.getLong(map, "senderId");
        // Falls back to createuser; when both keys are missing the sender stays null.
        if (senderId == null) {
            senderId = MapUtils.getLong(map, "createuser");
        }
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(new LocaleString(MapUtils.getString(map, "title")));
        messageInfo.setMessageContent(new LocaleString(MapUtils.getString(map, "content")));
        messageInfo.setSenderId(senderId);
        // The manager set is copied into a list because setUserIds takes a List.
        List<Long> userIds = new ArrayList<>(receivers);
        messageInfo.setUserIds(userIds);
        messageInfo.setType("message");
        messageInfo.setEntityNumber("eb_announcement_content");
        messageInfo.setPubaccNumber("systempubacc");
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }
}
