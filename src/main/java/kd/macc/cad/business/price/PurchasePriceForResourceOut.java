/*
 * A purchase price plugin for cad_resourceout that yields nothing: pricingPluginCall returns an
 * empty list, and getMaterials returns an empty set.
 */
package kd.macc.cad.business.price;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.cad.common.price.PricePluginPojo;
import kd.macc.cad.common.price.PurEventPlugin;

public class PurchasePriceForResourceOut extends AbstractPurchasePrice implements PurEventPlugin {
	
	public PurchasePriceForResourceOut() {
		super("cad_resourceout", "ressupentry", true);
	}
	/**
	 * This stays 0 because nothing assigns it, and the private getMaterials ignores it anyway.
	 */
	private Long costTypeId = 0L;

	public List<PricePluginPojo> pricingPluginCall(String entity, long orgId, long costTypeId, long ruleId, String appNum, Map<String, Object> map) {
		return new ArrayList<>();
	}

	@Override
	public void initPricePluginPojo(PricePluginPojo pricePluginPojo) {

	}

	@Override
	public Set<Long> getMaterials(List<Long> proOrgIds) {
		return this.getMaterials(costTypeId,proOrgIds);
	}
	
	private Set<Long> getMaterials(Long costTypeId, List<Long> proOrgIds){
		Set<Long> materials = new HashSet<>(16);
		return materials;
	}
}
