/*
 * Lists operations that cannot run at the same time on one cost account; each constant has a key
 * text and a localized display name.
 */
package kd.macc.cad.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Operations of actual costing that exclude each other on one cost account.
 */
public enum AcaMutexEnum {
    CALCULATE("calculate");

    private final String key;

    AcaMutexEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        // Loads the name from the resource bundle under this key, with the Chinese text as the
        // fallback.
        return ResManager.loadKDString("成本计算", "AcaMutexEnum_0", "macc-cad-common");
    }
}
