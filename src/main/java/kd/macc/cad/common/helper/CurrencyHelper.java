/*
 * Reads the currency of a cost account's accounting policy, and the exchange rate between two
 * currencies in force on a date.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本账簿本位币
 */
public class CurrencyHelper {

    /** 成本账簿核算政策的币别，未设置为 0 */
    public static Long getCurrency(Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency as currency",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        // A missing cost account gives 0.
        return row == null ? 0L : row.getLong("currency");
    }

    /**
     * 汇率：原币 fromCurrency 折本位币 toCurrency 在 date 生效的汇率（bd_exrate：orgcur、cur、excval、effectdate，取生效日最晚的一条）；
     * 同币别为 1，找不到为 null
     */
    public static BigDecimal getExchangeRate(Long fromCurrency, Long toCurrency, Date date) {
        // A null source currency, or one equal to the target, yields rate 1 without a query.
        if (fromCurrency == null || fromCurrency.equals(toCurrency)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("orgcur", "=", fromCurrency);
        filter.and(new QFilter("cur", "=", toCurrency));
        filter.and(new QFilter("effectdate", "<=", date));
        // Sorted by effective date descending, the first row is the newest rate effective on or
        // before the date; if there is no such rate the result is null.
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval", filter.toArray(), "effectdate desc");
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }
}
