/*
 * Contract for writing one data model, or a list of them, into a search index. Both methods can
 * fail with I/O, request or Elasticsearch errors.
 */
package com.telsalix.search.elastic;

import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.IDataModel;

import java.io.IOException;
import java.util.List;

public interface Index {
    void indexData(IDataModel dataModel) throws IOException, HSRequestException, HSElasticException;
    void bulkIndex(List<IDataModel> dataModels) throws IOException, HSRequestException, HSElasticException;
}
