/*
 * Main index named by ServiceConfiguration. Each document's id is the model's own id, and
 * hasChange tests whether a change document exists.
 */
package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch.core.ExistsRequest;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.IDataModel;

import java.io.IOException;

public class PerforceIndex extends DefaultIndex {
    public PerforceIndex() throws IOException, HSElasticException {
        super(ServiceConfiguration.getIndex());
    }

    @Override
    public String formatId(IDataModel model) throws HSRequestException {
        return model.getId();
    }

    /**
     * Builds the same "change-" id that ElasticSearch uses, e.g. "change-42". It returns the
     * exists call's boolean without fetching the document.
     */
    public boolean hasChange(String change) throws IOException, HSElasticException {
        String id = "change-" + change;
        ExistsRequest existsRequest = ExistsRequest.of(e -> e.index(this.getIndex()).id(id));
        return this.getClient().exists(existsRequest).value();
    }
}
