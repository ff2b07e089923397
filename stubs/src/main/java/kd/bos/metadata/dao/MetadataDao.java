// Stand-in for the host platform's class of this name: the form-metadata store; here an entity number is
// known when its metadata file (metadata/<number>.json) is on the classpath.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;

public class MetadataDao {

    /** Whether metadata with this number exists. */
    public static boolean checkNumber(String number) {
        return EntityMetadataCache.getDataEntityType(number) != null;
    }
}
