package com.telsalix.search;

import com.google.gson.JsonSyntaxException;
import com.telsalix.search.elastic.QueryException;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.exception.HSUnavailableException;
import com.telsalix.search.model.ReturnModel;

import io.javalin.Javalin;
import io.javalin.validation.ValidationError;
import io.javalin.validation.ValidationException;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Javalin filters for handling response and exceptions.
 */
public class JavalinFilters {
    private static final Logger LOGGER = LoggerFactory.getLogger(JavalinFilters.class);

    /**
     * Add a 'before' filter on all API endpoints to log the request.
     *
     * @param javalin the context to add to
     */
    public static void responses(Javalin javalin) {
        // register a before filter to log all calls to our API endpoints
        javalin.before(ctx -> LOGGER.info(ctx.method() + " " + ctx.path()));
    }

    /**
     * Add exception handling to the various endpoints.
     *
     * @param javalin the context to add to
     */
    public static void exceptions(Javalin javalin) {
        // Javalin picks the handler for the most specific matching exception class, so this
        // catch-all applies only to exceptions no other handler below covers.
        javalin.exception(Exception.class, ReturnModel::unknown);
        javalin.exception(HSUnauthorized.class, ReturnModel::unauthorized);
        javalin.exception(HSModelException.class, ReturnModel::badRequest);
        javalin.exception(HSRequestException.class, ReturnModel::badRequest);
        javalin.exception(HSNotFoundException.class, ReturnModel::notFound);
        javalin.exception(HSUnavailableException.class, ReturnModel::unavailable);
        javalin.exception(QueryException.class, ReturnModel::queryError);
        // Subclasses registered above (unauthorized, model, request, not found, unavailable) keep
        // their own handlers; only other HSException types land here.
        javalin.exception(HSException.class, ReturnModel::error);
        javalin.exception(JsonSyntaxException.class, ReturnModel::badRequest);
        // Each field's validation failures are logged one per line, then the full error map is
        // returned as JSON with status 400.
        javalin.exception(ValidationException.class, (e, ctx) -> {
            String msg = "Validation Error: " + ctx.method() + " " + ctx.path() + " ";
            Map<String, List<ValidationError<Object>>> errors = e.getErrors();
            for (String validationError : errors.keySet()) {
                List<ValidationError<Object>> bodyErrors = errors.get(validationError);
                for (ValidationError<Object> v: bodyErrors) {
                    LOGGER.error(msg + validationError + " - " + v.getMessage());
                }
            }
            ctx.json(e.getErrors()).status(400);
        });
    }
}
