package com.telsalix.search.model;

/**
 * Body sent by the obliterate server extension: same fields as {@link AssetRequestModel}
 * (client, clientcwd, argsQuoted).
 */
public class PurgeRequestModel extends AssetRequestModel {
}
