/*
 * Holds one shared, fixed-size list of two EqualizerPassword values, each built from a four-byte
 * list and a two-byte list; since Arrays.asList backs it, adding or removing items throws.
 */
package app.device;

import java.util.Arrays;
import java.util.List;

public final class ServiceFilters {
    private static final List<EqualizerPassword> serviceFilters = Arrays.asList(new EqualizerPassword(Arrays.asList((byte) -17, (byte) -66, (byte) -83, (byte) -34), Arrays.asList((byte) -2, (byte) -54)), new EqualizerPassword(Arrays.asList((byte) 91, (byte) -117, (byte) -121, (byte) -55), Arrays.asList((byte) -81, (byte) -40)));

    public static final List<EqualizerPassword> getServiceFilters() {
        return serviceFilters;
    }
}
