package com.telsalix.search.security;

import com.auth0.jwt.algorithms.Algorithm;

import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the key that signs and verifies the service's JWTs. The key is random and made once per process, so
 * tokens stay valid until the service restarts.
 */
public class KeyManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyManager.class);

    private static final Algorithm ALGORITHM = createAlgorithm();

    private static Algorithm createAlgorithm() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        LOGGER.info("Created JWT signing key.");
        return Algorithm.HMAC256(key);
    }

    /**
     * @return the HMAC256 algorithm with this process's key
     */
    public static Algorithm getAlgorithm() {
        return ALGORITHM;
    }
}
