// Stand-in for the host platform's class of this name: the organisation tree (bos_org, upper org "parent") in the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The root of the org tree: the org without an upper org (the lowest id if several); 0 when there is no org. */
    public static long getRootOrgId() {
        long root = 0L;
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent", null)) {
            if (org.getLong("parent") == 0L && (root == 0L || org.getLong("id") < root)) {
                root = org.getLong("id");
            }
        }
        return root;
    }

    /** Whether the org has the business function: its bos_org "orgfunctions" lists the code (e.g. "04,05,10"). */
    public static Boolean checkOrgFunction(Long orgId, String function) {
        if (orgId == null || function == null) {
            return Boolean.FALSE;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "orgfunctions", new QFilter[]{new QFilter("id", "=", orgId)});
        if (org == null || org.getString("orgfunctions") == null) {
            return Boolean.FALSE;
        }
        return Arrays.asList(org.getString("orgfunctions").replace(" ", "").split(",")).contains(function);
    }

    /**
     * The orgs with function toFunction that serve the org in its function fromFunction: the org itself when
     * includeSelf, then its upper orgs (parent chain, nearest first). Empty when the org lacks fromFunction.
     */
    public static List<Long> getFromOrgs(String fromFunction, Long orgId, String toFunction, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        if (!checkOrgFunction(orgId, fromFunction)) {
            return result;
        }
        if (includeSelf && checkOrgFunction(orgId, toFunction)) {
            result.add(orgId);
        }
        Set<Long> seen = new HashSet<>(Collections.singleton(orgId));
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "parent", new QFilter[]{new QFilter("id", "=", orgId)});
        long parent = org == null ? 0L : org.getLong("parent");
        while (parent != 0L && seen.add(parent)) {
            if (checkOrgFunction(parent, toFunction)) {
                result.add(parent);
            }
            org = QueryServiceHelper.queryOne("bos_org", "parent", new QFilter[]{new QFilter("id", "=", parent)});
            parent = org == null ? 0L : org.getLong("parent");
        }
        return result;
    }
}
