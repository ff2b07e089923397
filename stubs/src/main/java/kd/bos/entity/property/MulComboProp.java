// Stand-in for the host platform's class of this name: a multi-select combo property and its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ValueMapItem;
import kd.bos.standin.Prop;

public class MulComboProp extends Prop {
    public MulComboProp(String name, DynamicObjectType parent) {
        super(name, "mulcombo", null, parent);
    }

    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> list = new ArrayList<>();
        for (Map.Entry<String, String> e : items.entrySet()) {
            list.add(new ValueMapItem(e.getKey(), new LocaleString(e.getValue())));
        }
        return list;
    }
}
