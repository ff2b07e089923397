// Stand-in for the host platform's interface of this name: the open form, as business code talks to it.
package kd.bos.form;

public interface IFormView {
    void showTipNotification(String msg);

    <T> T getControl(String key);

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);
}
