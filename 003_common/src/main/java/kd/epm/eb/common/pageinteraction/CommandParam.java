/*
 * Carries a command from a page of formId to the page of targetFormId, with its arguments;
 * MainPage.sendMsg finds the target page by getTargetFormId and stores this object there as JSON.
 */
package kd.epm.eb.common.pageinteraction;

public class CommandParam {

    private Object[] params;

    private String command;

    private String targetFormId;

    private String formId;


    public CommandParam() {
    }

    public CommandParam(String formId, String targetFormId, String command, Object[] params) {
        this.formId = formId;
        this.targetFormId = targetFormId;
        this.command = command;
        // The array is stored as passed, not copied, so later changes by the caller show through
        // getParams.
        this.params = params;
    }

    public Object[] getParams() {
        return params;
    }

    public String getCommand() {
        return command;
    }

    public String getTargetFormId() {
        return targetFormId;
    }

    public String getFormId() {
        return formId;
    }
}
