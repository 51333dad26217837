/*
 * Base for indexed documents, holding the index time and the product version; the no-argument
 * constructor leaves them zero and null.
 */
package com.telsalix.search.model;

public abstract class ElasticModel extends DefaultModel{
    protected long indexDate;
    protected String productVersion;

    public ElasticModel(){}

    public ElasticModel(long indexDate, String productVersion){
        this.indexDate = indexDate;
        this.productVersion = productVersion;
    }

    public long getIndexDate() {
        return indexDate;
    }
}
