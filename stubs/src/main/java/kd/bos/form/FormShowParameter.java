// Stand-in for the host platform's class of this name: how the form was opened.
package kd.bos.form;

public class FormShowParameter {
    private String appId;
    private String formId;
    private java.util.Map<String, Object> customParams = new java.util.HashMap<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public java.util.Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(java.util.Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
