package org.jalrenor.access.common;

import java.util.regex.Pattern;

import lombok.Value;

/**
 * Identifies a service instance, written "type@instance", for example "svc@01crdn6p3ss5wb0pa2n".
 * Each part is one or more ASCII letters, digits, '-' or '_'. "type@*" stands for any instance
 * of the type.
 */
@Value
public class ServiceId {

    /**
     * A part admits no '@', '/', '*' or space, so "svc@*" fails the pattern and fromFormattedName
     * rejects it.
     */
    private static final String PART = "[A-Za-z0-9_-]+";
    private static final Pattern SERVICE_ID_PATTERN = Pattern.compile(PART + "@" + PART);
    /**
     * Matched whole, so a trailing '/' or a further path segment fails.
     */
    private static final Pattern SERVICE_ID_WITH_NODES_PATTERN = Pattern.compile(PART + "@" + PART + "/nodes/" + PART);

    String serviceType;
    String instanceId;

    public String getFormattedName() {
        return serviceType + "@" + instanceId;
    }

    @Override
    public String toString() {
        return getFormattedName();
    }

    /**
     * Throws IllegalArgumentException for anything that is not exactly "type@instance", null
     * included.
     */
    public static ServiceId fromFormattedName(String formattedName) {
        if (!isServiceId(formattedName)) {
            throw new IllegalArgumentException("Not a service id: '" + formattedName + "'");
        }
        // The pattern allows exactly one '@', so split always yields two parts here.
        String[] parts = formattedName.split("@");
        return new ServiceId(parts[0], parts[1]);
    }

    public static boolean isServiceId(String serviceId) {
        return serviceId != null && SERVICE_ID_PATTERN.matcher(serviceId).matches();
    }

    /**
     * True for "type@instance/nodes/node", the form node subjects take. False for null.
     */
    public static boolean isServiceIdWithNodesAndResourceId(String serviceId) {
        return serviceId != null && SERVICE_ID_WITH_NODES_PATTERN.matcher(serviceId).matches();
    }

    public static String createAnyServiceId(ServiceId serviceId) {
        return serviceId.getServiceType() + "@*";
    }

    /**
     * Keeps the type before the first '@' and does not check the rest, so "svc@*" gives "svc@*"
     * too.
     */
    public static String serviceIdToAnyServiceId(String serviceId) {
        // Without '@', indexOf returns -1 and substring throws StringIndexOutOfBoundsException;
        // null throws NullPointerException.
        return serviceId.substring(0, serviceId.indexOf('@')) + "@*";
    }

    /**
     * Unlike serviceIdToAnyServiceId, throws IllegalArgumentException when the input is not a
     * service id.
     */
    public static String toWildcard(String serviceId) {
        return createAnyServiceId(fromFormattedName(serviceId));
    }
}
