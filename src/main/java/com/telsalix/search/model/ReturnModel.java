/*
 * Wraps a status code, a message and an optional data payload as the JSON reply of a Javalin
 * handler. Factories that take a Context set the response inside the constructor: the content
 * type, the HTTP status and the serialized model. Any code of 400 or more is also logged as an
 * error. The two ok factories build the model without touching a Context, so the caller must send
 * it. getModel turns the loosely typed data back into a concrete class.
 */
package com.telsalix.search.model;

import com.google.gson.Gson;
import com.telsalix.search.exception.Message;

import io.javalin.http.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReturnModel extends DefaultModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReturnModel.class);

    public static final String MESSAGE_SPLIT = "^";

    private StatusModel status;

    private Object data;

    public ReturnModel() {
    }

    /**
     * String messages pass through Message.decode with the request Context before they are stored
     * and logged; the Exception variant below keeps the exception's localized message as it is.
     */
    private ReturnModel(int code, String message, Context ctx) {
        ctx.contentType("application/json");
        ctx.status(code);
        String decoded = Message.decode(ctx, message);
        this.status = new StatusModel(code, decoded);
        ctx.json(this);
        if (code >= 400) {
            LOGGER.error("Error status: " + this.status + " - " + decoded);
        }
    }

    private ReturnModel(int code, Exception e, Context ctx) {
        String message = e.getLocalizedMessage();
        ctx.contentType("application/json");
        ctx.status(code);
        this.status = new StatusModel(code, message);
        ctx.json(this);
        if (code >= 400) {
            LOGGER.error("Error status: " + this.status + " - " + message);
        }
    }

    /**
     * Builds only the status; nothing is written to any response.
     */
    private ReturnModel(int code, String message) {
        this.status = new StatusModel(code, message);
    }

    public static ReturnModel ok() {
        return new ReturnModel(200, "OK");
    }

    public static ReturnModel created(Context ctx) {
        return new ReturnModel(201, "Created", ctx);
    }

    public static ReturnModel accepted(Context ctx) {
        return new ReturnModel(202, "Accepted", ctx);
    }

    public static ReturnModel ok(Object data) {
        ReturnModel model = new ReturnModel(200, "OK");
        model.data = data;
        return model;
    }

    public static ReturnModel badConfig(Object data, Context ctx) {
        ReturnModel model = new ReturnModel(503, "Service Unavailable", ctx);
        model.data = data;
        return model;
    }

    public static ReturnModel badRequest(String message, Context ctx) {
        return new ReturnModel(400, message, ctx);
    }

    public static ReturnModel unauthorized(String message, Context ctx) {
        return new ReturnModel(401, message, ctx);
    }

    public static ReturnModel notFound(String message, Context ctx) {
        return new ReturnModel(404, message, ctx);
    }

    /**
     * Callable only inside this class; the public conflict factory takes an Exception instead.
     */
    private static ReturnModel alreadyExists(String message, Context ctx) {
        return new ReturnModel(409, message, ctx);
    }

    public static ReturnModel error(String message, Context ctx) {
        return new ReturnModel(500, message, ctx);
    }

    public static ReturnModel queryError(String message, Context ctx) {
        return new ReturnModel(400, message, ctx);
    }

    /**
     * Logs the full exception with its stack trace, then takes the string path, so the message is
     * decoded like any other string message and the reply carries a 500.
     */
    public static ReturnModel unknown(Exception e, Context ctx) {
        LOGGER.error("Unknown Exception: " + e.getLocalizedMessage(), e);
        // The stack trace goes to the log only; the response carries the message.
        String message = e.getLocalizedMessage();
        return new ReturnModel(500, message, ctx);
    }

    public static ReturnModel badRequest(Exception e, Context ctx) {
        return new ReturnModel(400, e, ctx);
    }

    public static ReturnModel unauthorized(Exception e, Context ctx) {
        return new ReturnModel(401, e, ctx);
    }

    public static ReturnModel notFound(Exception e, Context ctx) {
        return new ReturnModel(404, e, ctx);
    }

    public static ReturnModel alreadyExists(Exception e, Context ctx) {
        return new ReturnModel(409, e, ctx);
    }

    public static ReturnModel error(Exception e, Context ctx) {
        return new ReturnModel(500, e, ctx);
    }

    public static ReturnModel unavailable(Exception e, Context ctx) {
        return new ReturnModel(503, e, ctx);
    }

    public static ReturnModel queryError(Exception e, Context ctx) {
        return new ReturnModel(400, e, ctx);
    }

    public StatusModel getStatus() {
        return status;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Converts by writing data to JSON with Gson and reading it back as classType, so a map of
     * fields, for instance, becomes an instance of that class; null data gives null.
     */
    public <T> T getModel(Class<T> classType) {
        Gson gson = new Gson();
        String json = gson.toJson(this.data);
        return gson.fromJson(json, classType);
    }

}
