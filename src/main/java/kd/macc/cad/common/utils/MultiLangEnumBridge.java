/*
 * Keeps the parts of a translatable text so that enum constants can hold it. The text is looked up
 * on each getDescription call.
 */
package kd.macc.cad.common.utils;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言描述：保存描述文本、资源编号和项目，取描述时按当前语言加载。
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;

    private final String resourceID;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        // Loaded on every call, so the result follows the language at call time, not at the time
        // the object was built.
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
