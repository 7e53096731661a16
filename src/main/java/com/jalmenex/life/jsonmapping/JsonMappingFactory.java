package com.jalmenex.life.jsonmapping;

import com.fasterxml.jackson.core.JsonFactory;

/**
 * Helper class that manages JSON factories for the various mapper
 * implementations used when mapping between JSON and Java objects.
 */
public class JsonMappingFactory {
    /**
     * Static access only.
     */
    private JsonMappingFactory() {
    }

    // lazily created factories

    static private JsonFactory tolerantJsonFactory;
    static private JsonFactory defaultJsonFactory;

    /**
     * Get a tolerant JSON mapper factory.
     * <p/>
     * This mapper complies to the mapper configuration documented in the
     * {@link TolerantJsonMapping} class.
     * 
     * @return {@link JsonFactory} instance to create a tolerant mapper with.
     */
    public static JsonFactory tolerantFactory() {
        // Created on the first call and returned on every later call, so all callers share one
        // TolerantJsonMapping.
        if (tolerantJsonFactory == null) {
            tolerantJsonFactory = new JsonFactory(new TolerantJsonMapping());
        }
        return tolerantJsonFactory;
    }

    /**
     * Get a general / mainstream JSON mapper factory.
     * <p/>
     * This mapper complies to the mapper configuration documented in the
     * {@link JsonMapping} class.
     * 
     * @return {@link JsonFactory} instance to create a default JSON mapper
     *         with.
     */
    public static JsonFactory defaultFactory() {
        if (defaultJsonFactory == null) {
            // Same for the default factory: every caller shares one JsonMapping instance.
            defaultJsonFactory = new JsonFactory(new JsonMapping());
        }
        return defaultJsonFactory;
    }

}
