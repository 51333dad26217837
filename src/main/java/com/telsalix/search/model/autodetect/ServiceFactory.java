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
            IServiceModel service = get();
            // A disabled service reports WARNING, not FAIL, so it can be told apart from a
            // configured service that is down.
            if (service == null) {
                return ServiceStatus.STATUS.WARNING;
            }
            return service.isUp()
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
        IServiceModel service = get();
        if (service == null) {
            return "Disabled";
        }
        return service.getName();
    }

    /**
     * Gets the currently configured service.
     */
    public abstract IServiceModel get();
}
