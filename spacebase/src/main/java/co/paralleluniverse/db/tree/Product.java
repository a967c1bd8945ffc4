/*
 * Holds a name and supplies a factory whose messages just wrap the class, method, format and
 * arguments they are given.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.FlightRecorderMessage;
import co.paralleluniverse.common.monitoring.FlightRecorderMessageFactory;

/**
 * Names the product for monitoring and supplies its flight-recorder messages.
 */
public class Product {
    private final String name;

    public Product(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A new factory instance is returned on each call; being protected and non-final, it can be
     * overridden to build other messages.
     */
    protected FlightRecorderMessageFactory getFlightRecorderMessageFactory() {
        return new FlightRecorderMessageFactory() {
            @Override
            public FlightRecorderMessage makeFlightRecorderMessage(String clazz, String method, String format, Object[] args) {
                return new FlightRecorderMessage(clazz, method, format, args);
            }
        };
    }
}
