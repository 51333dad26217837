/*
 * Reads and checks request input for Javalin handlers. Path parameters and JSON bodies go through
 * Javalin's validators, whose get throws a ValidationException with the failed message when a
 * check fails. The Accept-Language header is turned into a Locale.
 */
package com.telsalix.search.model;

import com.telsalix.search.controller.RawSearchFilter;

import io.javalin.http.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ValidateParams {

    public static Integer getChange(Context ctx) {
        return ctx.pathParamAsClass("change", Integer.class)
                .check(c -> c > 0, "Min value exceeded for path parameter 'change'")
                .get();
    }

    public static AssetRequestModel getAssetRequestModel(Context ctx) {
        return ctx.bodyValidator(AssetRequestModel.class)
                .get();
    }

    /**
     * Checks run on the parsed body in order. A user is required and must be shorter than 1024
     * characters, and an IP, if given, must resolve. A password, if given, may have at most 1024
     * characters.
     */
    public static LoginRequestModel getLoginRequestModel(Context ctx) {
        return ctx.bodyValidator(LoginRequestModel.class)
                .check(m -> !StringUtils.isEmpty(m.getUser()), "hs.noUser")
                .check(m -> m.getUser().length() < 1024, "hs.maxUser")
                .check(m -> StringUtils.isEmpty(m.getIp()) || okIP(m.getIp()), "hs.badIP")
                .check(m -> StringUtils.isEmpty(m.getPasswd()) || m.getPasswd().length() <= 1024, "hs.maxPass")
                .get();
    }

    public static RawSearchFilter getRawSearchFilter(Context ctx) {
        return new RawSearchFilter(ctx.body());
    }

    public static PurgeRequestModel getPurgeRequestModel(Context ctx) {
        return ctx.bodyValidator(PurgeRequestModel.class)
                .get();
    }

    public static StatsModel getStatsModel(Context ctx) {
        return ctx.bodyValidator(StatsModel.class)
                .get();
    }

    public static StatsModel[] getStatsModelArray(Context ctx) {
        return ctx.bodyValidator(StatsModel[].class)
                .get();
    }

    /**
     * InetAddress.getByName accepts a literal address directly but looks up a host name, so a name
     * that does not resolve also fails this check.
     */
    private static boolean okIP(String host) {
        try {
            InetAddress.getByName(host);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * A missing or empty header gives English. A value of exactly five characters with a dash in
     * the middle, such as en-US, is split into language and country. Any other value, including a
     * list with quality weights, becomes the Locale's language as it stands.
     */
    public static Locale locale(Context ctx) {
        String lang = ctx.header("Accept-Language");

        if (StringUtils.isEmpty(lang)) {
            return Locale.ENGLISH;
        }

        Pattern pattern = Pattern.compile("..-..");
        Matcher matcher = pattern.matcher(lang);
        if (matcher.matches()) {
            String[] parts = lang.split("-");
            return new Locale(parts[0], parts[1]);
        }

        return new Locale(lang);
    }

}
