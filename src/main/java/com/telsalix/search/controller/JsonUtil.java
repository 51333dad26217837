/*
 * Serializes any value to pretty-printed JSON, first wrapping it with ReturnModel.ok unless it
 * already is a ReturnModel.
 */
package com.telsalix.search.controller;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telsalix.search.model.ReturnModel;

public class JsonUtil {

    public static String toJson(Object data) {
        // NaN and infinite values are written out rather than rejected.
        Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .serializeSpecialFloatingPointValues()
            .create();

        if (data instanceof ReturnModel) {
            return gson.toJson(data);
        }
        ReturnModel model = ReturnModel.ok(data);
        return gson.toJson(model);
    }
}
