/*
 * Two independent static routines. Each loads rows by id, changes them in memory and writes all of
 * its changes with a single save at the end. doCalcByPurPrices changes the given entity's own rows
 * in place. copyOutSourcePrice reads the source outsourcing prices, then for each source the
 * target prices it overlaps, and saves the shortened old prices together with the new copies.
 */
package kd.macc.cad.business.update;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Price work done while a cost update is established: purchase prices turned into the cost
 * type's currency, and outsourcing prices copied to a target cost type.
 */
public class CostUpdateEstablishedHelper {

    private static final Log logger = LogFactory.getLog(CostUpdateEstablishedHelper.class);

    /**
     * 采购币转综合本币计算: for the rows of the price entity (cad_batmodifyprice, cad_purprices) that
     * carry a purchase price (purprice in purcurrency), sets exrate and the price in the cost type's
     * currency (price = purprice x rate at the currency's price precision, half up) and saves them.
     * A purchase currency without a rate to the cost type's currency stops the calculation.
     */
    public static void doCalcByPurPrices(String entityName, List<Long> ids) {
        // An empty id list returns before anything is loaded or saved.
        if (CadEmptyUtils.isEmpty(ids)) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName,
                "costtype,costtype.currency,costtype.currency.priceprecision,purcurrency,purprice,exrate,price",
                new QFilter("id", "in", ids).toArray());
        // One timestamp for the whole batch, so every row's rate is looked up for the same
        // instant.
        Date now = new Date();
        List<DynamicObject> changed = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            DynamicObject currency = row.getDynamicObject("costtype") == null ? null : row.getDynamicObject("costtype").getDynamicObject("currency");
            // Rows without a cost type currency, a purchase currency or a purchase price are
            // skipped and keep their old exrate and price.
            if (currency == null || row.getDynamicObject("purcurrency") == null || row.get("purprice") == null) {
                continue;
            }
            Long purCurrencyId = row.getLong("purcurrency.id");
            BigDecimal rate = CurrencyHelper.getExchangeRate(purCurrencyId, currency.getLong("id"), now);
            // A missing rate throws before the save, so rows already changed earlier in this loop
            // are not written either.
            if (rate == null) {
                throw new KDBizException(ResManager.loadKDString("采购币别%1$s折算成本类型币别%2$s的汇率不存在，无法计算本币单价。",
                        "CostUpdateEstablishedHelper_0", "macc-cad-business", row.getString("purcurrency.number"), currency.getString("number")));
            }
            row.set("exrate", rate);
            // Example: purprice 12.345 at rate 6.5 gives 80.2425, which rounds to 80.24 when the
            // price precision is 2.
            row.set("price", row.getBigDecimal("purprice").multiply(rate).setScale(currency.getInt("priceprecision"), RoundingMode.HALF_UP));
            changed.add(row);
        }
        logger.info("{}采购币转本币：{}条", entityName, changed.size());
        // Only changed rows are saved; nothing is saved when every row was skipped.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Copies the outsourcing prices srcIds (cad_outsourceprice) to the update bill's target cost
     * type, in effect from effectTime: the target's audited price of the same material, keycol and
     * sub-element still in effect then ends at effectTime, and a copy of the source price (with its
     * extra sub-element lines) starts there. The established bill is not used on this path (callers
     * pass null).
     */
    public static void copyOutSourcePrice(DynamicObject updateBill, Set<Long> srcIds, DynamicObject establishedBill, Date effectTime) {
        long targetCostTypeId = updateBill.getLong("targetcosttype.id");
        // With no sources or a target cost type id of 0, nothing is loaded or saved.
        if (CadEmptyUtils.isEmpty(srcIds) || targetCostTypeId == 0L) {
            return;
        }
        DynamicObject[] srcPrices = BusinessDataServiceHelper.load("cad_outsourceprice",
                "id,costtype,material,keycol,subelement,price,entryentity.extsubelement,entryentity.amount",
                new QFilter("id", "in", srcIds).toArray());
        List<DynamicObject> toSave = new ArrayList<>(srcPrices.length * 2);
        for (DynamicObject srcPrice : srcPrices) {
            // A source that already belongs to the target cost type is skipped, so no price is
            // copied onto itself.
            if (srcPrice.getLong("costtype.id") == targetCostTypeId) {
                continue;
            }
            QFilter filter = new QFilter("costtype", "=", targetCostTypeId);
            filter.and(new QFilter("material", "=", srcPrice.getLong("material.id")));
            filter.and(new QFilter("subelement", "=", srcPrice.getLong("subelement.id")));
            // Together with the next two conditions this keeps audited target prices whose window
            // holds effectTime, that is effectdate <= effectTime < expdate; keycol is compared in
            // memory below.
            filter.and(new QFilter("billstatus", "=", "C"));
            filter.and(new QFilter("expdate", ">", effectTime));
            filter.and(new QFilter("effectdate", "<=", effectTime));
            for (DynamicObject old : BusinessDataServiceHelper.load("cad_outsourceprice", "keycol,expdate", filter.toArray())) {
                // String.valueOf turns a null keycol into the text null on both sides, so two null
                // keycols match each other and a null never matches a real value.
                if (String.valueOf(srcPrice.getString("keycol")).equals(String.valueOf(old.getString("keycol")))) {
                    // The old window [effectdate, effectTime) ends where the copy's [effectTime,
                    // default expiry) begins, so the two do not overlap.
                    old.set("expdate", effectTime);
                    toSave.add(old);
                }
            }
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("cad_outsourceprice");
            copy.set("costtype_id", targetCostTypeId);
            copy.set("material_id", srcPrice.getLong("material.id"));
            copy.set("keycol", srcPrice.getString("keycol"));
            copy.set("subelement_id", srcPrice.getLong("subelement.id"));
            copy.set("price", srcPrice.getBigDecimal("price"));
            // The copy is stored as audited, so a later copy with a later effectTime finds it
            // through the same filter and shortens it.
            copy.set("billstatus", "C");
            copy.set("effectdate", effectTime);
            copy.set("expdate", DateUtils.getDeFaultExpDate());
            // Only the sub-element id and the amount of each extra line are carried over.
            DynamicObjectCollection lines = copy.getDynamicObjectCollection("entryentity");
            for (DynamicObject srcLine : srcPrice.getDynamicObjectCollection("entryentity")) {
                DynamicObject line = lines.addNew();
                line.set("extsubelement_id", srcLine.getLong("extsubelement.id"));
                line.set("amount", srcLine.getBigDecimal("amount"));
            }
            toSave.add(copy);
        }
        logger.info("外协价格复制到成本类型{}：{}条", targetCostTypeId, toSave.size());
        if (!toSave.isEmpty()) {
            // Shortened old prices and new copies go out in one save call.
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }
}
