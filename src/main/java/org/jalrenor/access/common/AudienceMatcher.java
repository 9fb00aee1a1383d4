package org.jalrenor.access.common;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The @AudienceMatcher class is responsible for matching an audience using @ServiceId.
 * It allows matching audiences against a specific service ID instance and supports wildcard "*" for any part.
 * */

public final class AudienceMatcher {
    private static final Logger log = LoggerFactory.getLogger(AudienceMatcher.class);

    private AudienceMatcher() {
    }

    public static Optional<String> match(ServiceId serviceId, List<String> tokenAudiences) {
        // A null service id or a null list gives an empty result instead of throwing. When several
        // audiences match, the first one in list order is returned.
        if (serviceId == null || tokenAudiences == null) {
            return Optional.empty();
        }
        return tokenAudiences.stream().filter(a -> match(serviceId, a)).findFirst();
    }

    public static boolean match(ServiceId serviceId, String audience) {
        // "*" alone matches any service. The audience must not be null, because a null would throw
        // at the split below.
        if ("*".equals(audience)) {
            return true;
        }
        // The expected form is exactly "type@instance". "a", "a@b@c" and "a@" all give a part
        // count other than two and never match, because split drops trailing empty strings.
        String[] audienceParts = audience.split("@");
        if (audienceParts.length != 2) {
            log.debug("Unsupported audience format: '{}'", audience);
            return false;
        }
        // Either part may be "*" to match any service type or instance. Otherwise each part must
        // equal the service's value exactly, with case counting.
        return match(serviceId.getServiceType(), audienceParts[0]) && match(serviceId.getInstanceId(), audienceParts[1]);
    }

    private static boolean match(String toMatch, String expression) {
        return expression.equals(toMatch) || "*".equals(expression);
    }

}
