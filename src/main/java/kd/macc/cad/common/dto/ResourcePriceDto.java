/*
 * A value key pairing a resource with a price date; equals and hashCode cover both fields, so it
 * can key hash maps and sets.
 */
package kd.macc.cad.common.dto;

import java.util.Date;
import java.util.Objects;

/**
 * A resource (master id) used at a price date: the key a resource price is looked up by.
 */
public class ResourcePriceDto {

    private final Long resource;
    private final Date priceDate;

    public ResourcePriceDto(Long resource, Date priceDate) {
        this.resource = resource;
        this.priceDate = priceDate;
    }

    public Long getResource() {
        return resource;
    }

    public Date getPriceDate() {
        return priceDate;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResourcePriceDto)) {
            return false;
        }
        ResourcePriceDto other = (ResourcePriceDto) o;
        // Objects.equals accepts null in either field; Date equality compares millisecond time, so
        // one day at two different times gives two different keys.
        return Objects.equals(resource, other.resource) && Objects.equals(priceDate, other.priceDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resource, priceDate);
    }
}
