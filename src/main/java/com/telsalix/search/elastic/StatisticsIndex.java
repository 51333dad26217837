/*
 * Index under a caller-supplied name whose documents take each model's own id as the document id.
 */
package com.telsalix.search.elastic;

import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.IDataModel;

import java.io.IOException;

public class StatisticsIndex extends DefaultIndex {
    public StatisticsIndex(String index) throws IOException, HSElasticException {
        super(index);
    }

    @Override
    public String formatId(IDataModel model) throws HSRequestException {
        return model.getId();
    }
}
