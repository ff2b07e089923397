/*
 * Finds leaf accounts by walking the account tree downward, one query per level, asking for the
 * accounts whose parent is in the current level.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计科目（bd_accountview，上级科目 parent）
 */
public class AccountViewHelper {

    /** 给定科目及其下级科目中的末级科目 */
    public static Set<Long> getLeafAccountViewByIds(Set<Long> accountViewIds) {
        Set<Long> leaves = new HashSet<>(16);
        // visited holds every id already reached, so each account is expanded at most once and a
        // cycle in the parent links cannot loop forever; an empty input returns an empty set
        // without querying.
        Set<Long> visited = new HashSet<>(accountViewIds);
        Set<Long> current = new HashSet<>(accountViewIds);
        while (!current.isEmpty()) {
            Set<Long> parents = new HashSet<>(16);
            Set<Long> next = new HashSet<>(16);
            for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id,parent",
                    new QFilter[]{new QFilter("parent", "in", current)})) {
                parents.add(row.getLong("parent"));
                if (visited.add(row.getLong("id"))) {
                    next.add(row.getLong("id"));
                }
            }
            // An id is a leaf when no row names it as parent, and an id that matches no account is
            // also kept; for A with children B and C, and B with child D, the rounds keep nothing,
            // then C, then D, giving {C, D}.
            for (Long id : current) {
                if (!parents.contains(id)) {
                    leaves.add(id);
                }
            }
            current = next;
        }
        return leaves;
    }
}
