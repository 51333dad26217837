package com.telsalix.search;

import com.telsalix.p4java.exception.ConnectionException;
import com.telsalix.search.exception.HSUnavailableException;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for static methods.
 */
public class Service {
    private static final Logger LOGGER = LoggerFactory.getLogger(Service.class);

    /**
     * Retry a runnable with the default settings.
     *
     * @param runnable the singular thing to retry.
     */
    public static void retryVoid(Runnable runnable) throws HSUnavailableException {
        Callable<Object> callable = Executors.callable(runnable);
        retry(callable);
    }

    /**
     * Defaults to 20 attempts, 5000 ms apart, so up to about 100 seconds before giving up.
     */
    public static <T> T retry(Callable<T> callable) throws HSUnavailableException {
        return retry(callable, 20);
    }

    public static <T> T retry(Callable<T> callable, int attempts) throws HSUnavailableException {
        return retry(callable, attempts, 5000);
    }

    /**
     * Retry the callable a number of times, waiting a certain amount of time between each attempt.
     *
     * @param callable the singular thing to retry
     * @param attempts the number of attempts to make
     * @param delay    the delay between each attempt, in milliseconds
     * @param <T>      the return type
     * @return the value from Callable.call()
     * @throws HSUnavailableException when something bad happens
     */
    public static <T> T retry(Callable<T> callable, int attempts, long delay) throws HSUnavailableException {
        // Only ConnectionException is retried; it always sleeps before counting down, so it sleeps
        // even after the last attempt. With attempts 0 or 1 it fails after the first failure and
        // one delay.
        int retry = attempts;
        while (true) {
            try {
                return callable.call();
            } catch (ConnectionException e) {
                // a broken connection may recover, so retrying may help
                try {
                    LOGGER.info("Retry(" + retry + ") due to: ", e);
                    Thread.sleep(delay);
                    retry--;
                    if (retry <= 0) {
                        throw new HSUnavailableException(e);
                    }
                } catch (InterruptedException ie) {
                    throw new HSUnavailableException(ie);
                }
            } catch (Exception e) {
                // anything else, starting over again will not help
                LOGGER.warn("Aborting retry for: " + e.getLocalizedMessage());
                // Every other exception is wrapped at once with no retry.
                throw new HSUnavailableException(e);
            }
        }
    }
}
