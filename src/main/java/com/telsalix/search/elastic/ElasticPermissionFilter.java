/*
 * Turns a caller's JSON query into a boolean query that Elasticsearch can filter by Perforce
 * permissions. filter wraps the query as a required clause, then, when protection entries were
 * given, adds a script filter run by the p4search-filter plugin with the user's read permissions
 * as a parameter. When restricted changes are configured, it also excludes documents marked as
 * restricted changes.
 */
package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch._types.InlineScript;
import co.elastic.clients.elasticsearch._types.Script;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch._types.query_dsl.WrapperQuery;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.json.JsonpMapper;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.model.PermissionModel;
import com.telsalix.search.perforce.connection.MapTableBuilder;

import jakarta.json.spi.JsonProvider;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formats permissions for ElasticSearch.
 */
public class ElasticPermissionFilter {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticPermissionFilter.class);

    /**
     * Name for Perforce Elastic Search plugin.
     */
    public static String P4FILTER_PLUGIN = "p4search-filter";

    /**
     * the protection entries used to filter results
     */
    private final List<IProtectionEntry> protects;

    /**
     * the constructor being passed the protection entries
     * 
     * @param protects
     *            the protection entries, or null for no permission filtering
     */
    public ElasticPermissionFilter(List<IProtectionEntry> protects) {
        // The list is kept by reference; a null list turns off the permission clause and the
        // plugin check in filter.
        this.protects = protects;
    }

    /**
     * Wraps the query, checks the filter plugin and adds permission and
     * restricted change filters.
     * 
     * @return a filter query builder
     * @throws QueryException
     *             a QueryException if the filter plugin has not been installed
     */
    public BoolQuery.Builder filter(String jsonQuery) throws QueryException, HSElasticException {

        BoolQuery.Builder queryBuilder = new BoolQuery.Builder();

        // WrapperQuery takes its query as Base64-encoded JSON, so the UTF-8 bytes are encoded
        // rather than passed as a string.
        String encodedQuery = Base64.getEncoder().encodeToString(jsonQuery.getBytes(StandardCharsets.UTF_8));
        WrapperQuery wrapperQuery = WrapperQuery.of(w -> w
                .query(encodedQuery)
        );
        // The wrapped query is the only must clause, so only its matches reach the filter and
        // mustNot clauses added below.
        queryBuilder.must(wrapperQuery._toQuery());
           
        /*
         * Filter for Perforce permissions.
         */
        if (this.protects != null) {
            // hasPlugin searches the /_cat/plugins text for the name and also returns false when
            // that request fails, so an unreachable cluster ends here too.
            if (!ElasticRestClient.getInstance().hasPlugin(P4FILTER_PLUGIN)) {
                throw new QueryException("hs.queryException");
            }
            queryBuilder = filterPermissions(queryBuilder);
        }     
        
        /*
         * Filter restricted commits.
         */
        if (ServiceConfiguration.getRestrictedChange()) {
            BoolQuery restrictedChanges = restrictedChanges();
            // A document is dropped only when both terms in restrictedChanges match; other changes
            // and other document types pass.
            queryBuilder.mustNot(restrictedChanges._toQuery());
        }

        return queryBuilder;
    }
    
    private BoolQuery.Builder filterPermissions(BoolQuery.Builder queryBuilder) throws HSElasticException {
        MapTable mapTable = MapTableBuilder.buildMapTable(protects, MapTableBuilder.Permission.READ);
        // The table is made unambiguous before serializing, so the plugin receives resolved read
        // mappings.
        mapTable.disambiguate();

        PermissionModel model = new PermissionModel(mapTable);
        
        JsonpMapper jsonpMapper = ElasticRestClient.getEsClient()._jsonpMapper();
        JsonProvider jsonProvider = jsonpMapper.jsonProvider();
        InputStream input = IOUtils.toInputStream(model.toJson(), StandardCharsets.UTF_8);

        // Parsing with the client's own mapper passes the permissions to the script as a JSON
        // object, not as one escaped string.
        JsonData jsonData = JsonData.from(jsonProvider.createParser(input), jsonpMapper);
        
        // The source names the plugin's script and the "p4" language routes it to that plugin,
        // with the permissions given as the "permissions" parameter.
        InlineScript inlineScript = InlineScript.of(s -> s
                .source(P4FILTER_PLUGIN)
                .lang("p4")
                .params("permissions", jsonData)
        );
        Script script = Script.of(ss -> ss
                .inline(inlineScript)
        );
        Query scriptQuery = QueryBuilders.script(q -> q.script(script));

        // As a filter clause the script limits which documents match without changing their
        // relevance scores; the same builder is returned.
        return queryBuilder.filter(Collections.singletonList(scriptQuery));
    }

    private BoolQuery restrictedChanges() {
        // The value "true" is compared as a term, so it matches how the restricted field is
        // indexed.
        BoolQuery.Builder subQuery = QueryBuilders.bool()
                .must(QueryBuilders.term(t1 -> t1
                        .field("type")
                        .value("change")
                ))
                .must(QueryBuilders.term(t2 -> t2
                        .field("restricted")
                        .value("true")
                ));
        
        return subQuery.build();
    }

}
