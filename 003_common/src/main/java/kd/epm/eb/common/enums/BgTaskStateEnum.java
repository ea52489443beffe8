/*
 * Describes budget task states. Each state has a localized name, a string number, a display color
 * and an isShow flag. The numbers are not contiguous ("0", "1", "3", "5" and so on up to "99").
 * Every static lookup scans values() by number, but the fallbacks differ: null for the name and
 * the enum, "blue" for the color, and a gray icon path for the icon. getIconClassByStatus builds
 * on getEnumByNumber and gives its own icon to only five of the states.
 */
package kd.epm.eb.common.enums;

public enum BgTaskStateEnum {

    UNPREPARED(getUNPREPARED(), "0" , "#FF991C", true),            //未编制
    UNSTARTED(getUNSTARTED(),   "1" , "#5582F3", false),          //未提交
    TEMPSAVE(getTEMPSAVE(), "7" , "#5582F3", true),             //编制中
    UNDERWAY(getUNDERWAY(), "3" , "#00C8C9", true),             //已提交

    COMPLETED(getCOMPLETED(),   "5" , "#1BA853", true),          //已审核
    OVERDUE(getOverdue(),       "6" , "#1BA853", true), //已逾期
    READONLY(getREADONLY(),       "9" , " #B2B2B2", true), //只读状态
    INCOMPLETE(getIncomplete(), "11", "#FB2323", true),  //已驳回
    UNREAD(getUNREAD(), "12", "#ED812B", false),                   //未读
    REPORT_LINK_READONLY(getReportLinkReadonly(), "99", " #B2B2B2", false);  //原始报表的查询引用只读状态

	private final MultiLangEnumBridge name;
	private final String number;
    private final String color;
    /**
     * False only for UNSTARTED, UNREAD and REPORT_LINK_READONLY; this enum only stores the flag.
     */
    private final boolean isShow;

	BgTaskStateEnum(MultiLangEnumBridge name, String number, String color, boolean isShow) {
		this.name = name;
		this.number = number;
		this.color = color;
		this.isShow = isShow;
	}

    private static MultiLangEnumBridge getUNPREPARED(){
        return new MultiLangEnumBridge("未编制", "BgTaskStateEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getUNSTARTED(){
        return new MultiLangEnumBridge("未提交", "BgTaskStateEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getUNDERWAY(){
        return new MultiLangEnumBridge("已提交", "BgTaskStateEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCOMPLETED(){
        return new MultiLangEnumBridge("已审核", "BgTaskStateEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getTEMPSAVE(){
        return new MultiLangEnumBridge("编制中", "BgTaskStateEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getREADONLY(){
        return new MultiLangEnumBridge("分析表", "BgTaskStateEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOverdue(){
        return new MultiLangEnumBridge("已逾期", "BgTaskStateEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getIncomplete(){
        return new MultiLangEnumBridge("已驳回", "BgTaskStateEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getUNREAD() {
        return new MultiLangEnumBridge("未读", "BgTaskStateEnum_10", "epm-eb-common");
    }


    private static MultiLangEnumBridge getReportLinkReadonly() {
        return new MultiLangEnumBridge("只读", "BgTaskStateEnum_11", "epm-eb-common");
    }

	public String getName() {
		return name.loadKDString();
	}

	public String getNumber() {
		return number;
	}

    public String getColor() {
        return color;
    }

    public boolean isShow() {
        return isShow;
    }

    public static String getNameByNumber(String number) {
        for (BgTaskStateEnum taskStateEnum : BgTaskStateEnum.values()) {
            // The constant's number is the receiver of equals, so a null argument matches nothing
            // and returns null without an exception.
            if (taskStateEnum.getNumber().equals(number)) {
                return taskStateEnum.getName();
            }
        }
        return null;
    }

    public static String getColorByNumber(String number) {
        for (BgTaskStateEnum taskStateEnum : BgTaskStateEnum.values()) {
            if (taskStateEnum.getNumber().equals(number)) {
                return taskStateEnum.getColor();
            }
        }
        // An unknown number gets the literal "blue", not a hex code like the constants carry.
        return "blue";
    }

    public static BgTaskStateEnum getEnumByNumber(String number) {
        for (BgTaskStateEnum taskStateEnum : BgTaskStateEnum.values()) {
            if (taskStateEnum.getNumber().equals(number)) {
                return taskStateEnum;
            }
        }
        return null;
    }

    /**
     * 任务状态用图片描述
     */
    public static String getIconClassByStatus(String status) {
        // The gray default covers unknown statuses. It also covers states without a case below,
        // such as UNSTARTED "1", OVERDUE "6", READONLY and UNREAD.
        String iconClass = "icons/pc/state/gray_6_6.png";
        BgTaskStateEnum statusEnum = getEnumByNumber(status);
        if (statusEnum != null) {
            // Only UNPREPARED, TEMPSAVE, UNDERWAY, COMPLETED and INCOMPLETE change the path; "5",
            // for example, gives the green icon.
            switch (statusEnum) {
                case UNPREPARED:
                    iconClass = "icons/pc/state/orange_6_6.png";
                    break;
                case TEMPSAVE:
                    iconClass = "icons/pc/state/hbbb_clz_6_6.png";
                    break;
                case UNDERWAY:
                    iconClass = "icons/pc/state/Holiday.png";
                    break;
                case COMPLETED:
                    iconClass = "icons/pc/state/green_6_6.png";
                    break;
                case INCOMPLETE:
                    iconClass = "icons/pc/state/red_6_6.png";
                    break;
                default:
                    break;
            }
        }
        return iconClass;
    }

}
