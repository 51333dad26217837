package com.telsalix.search.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Base JSON model. Gson ({@link #toJson()}) and Jackson (Javalin's ctx.json, the Elasticsearch client) both
 * write the non-static, non-transient fields and omit nulls; Jackson also reads fields only and ignores
 * unknown properties. The annotations are inherited by every subclass.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class DefaultModel {

    // Same settings as JsonUtil
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .serializeSpecialFloatingPointValues()
            .create();

    /**
     * @return the fields of this model as JSON, nulls omitted
     */
    public String toJson() {
        // Gson omits null fields by default, which matches Jackson's NON_NULL. NaN and infinite
        // floats are written instead of throwing.
        return GSON.toJson(this);
    }

    /**
     * @return the same JSON as {@link #toJson()}
     */
    @Override
    public String toString() {
        // Serialises the whole model, so every log line holding one costs a full pretty-printed
        // JSON write.
        return toJson();
    }
}
