/*
 * Base for a named, titled health check: subclasses assign the protected status and description
 * fields, and STATUS pairs each outcome with a display label and a style id.
 */
package com.telsalix.search.configuration;

public abstract class ServiceStatus {

    private final String name;
    private final String title;
    /**
     * Stays null until a subclass assigns it.
     */
    protected STATUS status;
    protected String description;

    public ServiceStatus(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public abstract String getDescription();

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public STATUS getStatus() {
        return status;
    }

    public enum STATUS {
        SUCCESS("Success", "success"),
        WARNING("Warning", "warning"),
        FAIL("Fail", "danger");

        public final String label;
        public final String id;

        STATUS(String label, String id){
            this.label = label;
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }
    }
}
