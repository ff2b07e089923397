/*
 * Answers questions about group and corporate cost accounts from their cad_grpcostsetting rows.
 * hasSetting checks a header field of the setting for a value. getMembers reads the member
 * entries, which the list methods turn into ordered, de-duplicated org and cost account ids.
 * getGroupOrgCostaccountQFilter combines both lists into one condition that spans every member
 * when a group type is given and members exist; otherwise it matches the org and cost account
 * exactly.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Group cost accounting. A cad_grpcostsetting row configures a group ("group") or corporate
 * ("crop") cost account (header costaccount, grpcostmode, grpcostscen) and lists its member orgs
 * and their cost accounts in entryentity (org, costaccount). Scenario "eliminPrice" removes the
 * internal prices between the members.
 */
public class GroupCostHelper {

    private static final String ENTITY = "cad_grpcostsetting";

    public static boolean isGroupCostAccount(Long costAccountId) {
        return hasSetting(costAccountId, "grpcostmode", "group");
    }

    public static boolean isCropGroupCostAccount(Long costAccountId) {
        return hasSetting(costAccountId, "grpcostmode", "crop");
    }

    public static boolean isEliminPrice(Long costAccountId) {
        return hasSetting(costAccountId, "grpcostscen", "eliminPrice");
    }

    /** The member cost accounts of a group or corporate cost account (empty for any other). */
    public static List<Long> getGroupCostAccountLeafList(Long costAccountId) {
        // A linked set drops repeated cost accounts but keeps first-seen order; entries without a
        // cost account (0) are skipped.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : getMembers(costAccountId)) {
            if (row.getLong("costaccount") != 0L) {
                ids.add(row.getLong("costaccount"));
            }
        }
        return new ArrayList<>(ids);
    }

    /** The cost account itself followed by its members; a new mutable list, empty for null. */
    public static List<Long> getGroupCropCostAccountIds(Long costAccountId) {
        List<Long> ids = new ArrayList<>();
        // A null cost account gives an empty list and runs no query.
        if (costAccountId == null) {
            return ids;
        }
        // The cost account always comes first, at index 0, and is not added again even when it is
        // also listed as a member.
        ids.add(costAccountId);
        for (Long id : getGroupCostAccountLeafList(costAccountId)) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The org itself followed by the member orgs of its group or corporate cost account. */
    public static List<Long> getGroupCropOrgIds(Long orgId, Long costAccountId) {
        Set<Long> ids = new LinkedHashSet<>();
        // A null org is left out, but the members are still added.
        if (orgId != null) {
            ids.add(orgId);
        }
        for (DynamicObject row : getMembers(costAccountId)) {
            if (row.getLong("org") != 0L) {
                ids.add(row.getLong("org"));
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * A new org and cost account filter for the bills of an entity (fields org, costaccount). For
     * a group or corporate cost account (groupAccountType given) it spans the member orgs and
     * cost accounts.
     */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity, boolean extMarkup, Object groupAccountType) {
        // Group mode needs both a non-blank groupAccountType and at least one member row;
        // otherwise the filter falls back to an exact match.
        boolean group = groupAccountType != null && !groupAccountType.toString().trim().isEmpty()
                && !getMembers(costAccountId).isEmpty();
        if (!group) {
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and(new QFilter("costaccount", "=", costAccountId));
            return filter;
        }
        // Example: org 1 and cost account 10, with a member entry of org 2 and cost account 20,
        // give org in (1, 2) and cost account in (10, 20).
        QFilter filter = new QFilter("org", "in", getGroupCropOrgIds(orgId, costAccountId));
        filter.and(new QFilter("costaccount", "in", getGroupCropCostAccountIds(costAccountId)));
        return filter;
    }

    private static boolean hasSetting(Long costAccountId, String field, String value) {
        // Null or 0 never matches a setting and skips the query.
        if (costAccountId == null || costAccountId == 0L) {
            return false;
        }
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and(new QFilter(field, "=", value));
        return QueryServiceHelper.exists(ENTITY, filter.toArray());
    }

    private static DynamicObjectCollection getMembers(Long costAccountId) {
        // A null cost account is queried as 0, so it only returns rows of a setting saved for cost
        // account 0.
        QFilter filter = new QFilter("costaccount", "=", costAccountId == null ? 0L : costAccountId);
        return QueryServiceHelper.query(ENTITY, "entryentity.org org,entryentity.costaccount costaccount", filter.toArray());
    }
}
