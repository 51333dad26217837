package com.telsalix.search.model.autodetect;

import com.telsalix.search.configuration.ServiceStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for service model factory classes.
 */
public abstract class ServiceFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceFactory.class);

    /**
     * Gets the status from currently configured service.
     *
     * @return Status of service
     */
    public ServiceStatus.STATUS status() {
        try {
            IServiceModel detect = get();
            // A disabled service reports WARNING, not FAIL, so it can be told apart from a
            // configured service that is down.
            if (detect == null) {
                return ServiceStatus.STATUS.WARNING;
            }
            return detect.isUp()
                    ? ServiceStatus.STATUS.SUCCESS
                    : ServiceStatus.STATUS.FAIL;
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            return ServiceStatus.STATUS.FAIL;
        }
    }

    /**
     * Gets currently configured service.
     *
     * @return Description of service
     */
    public String description() {
        IServiceModel detect = get();
        if (detect == null) {
            return "Disabled";
        }
        return detect.getName();
    }

    /**
     * Gets the currently configured service.
     */
    public abstract IServiceModel get();
}
