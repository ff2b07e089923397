// Stand-in for the host platform's form runtime: one open form (view, model and page cache) that records what
// business code does to it (notifications, page cache, cancel flag of the operation event).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class FormRecorder implements IFormView, IDataModel, IPageCache {
    public final List<String> notifications = new ArrayList<>();
    public final Map<String, String> pageCache = new LinkedHashMap<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, EntryGrid> grids = new LinkedHashMap<>();
    public final FormShowParameter showParameter = new FormShowParameter();
    public final BeforeDoOperationEventArgs operationArgs = new BeforeDoOperationEventArgs();
    /** Selected rows for a grid not listed in grids. */
    public int[] defaultSelectRows = new int[0];
    public DynamicObject dataEntity;

    /**
     * Only records the message; the platform's view shows it on the form.
     */
    @Override
    public void showTipNotification(String msg) {
        notifications.add(msg);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) grids.computeIfAbsent(key, k -> {
            EntryGrid g = new EntryGrid();
            g.setSelectRows(defaultSelectRows);
            return g;
        });
    }

    @Override
    public IPageCache getPageCache() {
        return this;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    /**
     * Only records the parameter; the platform's view opens the form.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored, unlike the platform's model, which loads entry rows when it is
     * true.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            pageCache.remove(key);
        } else {
            pageCache.put(key, value);
        }
    }

    @Override
    public String get(String key) {
        return pageCache.get(key);
    }
}
