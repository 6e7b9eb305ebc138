/*
 * Logs cluster membership changes seen by the cache client: additions and attribute changes at
 * info level, removals at warn. CacheClient registers its own new instance in the client config,
 * separate from the Spring bean this annotation creates.
 */
package com.lorlanor.cache.listener;

import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ClusterMembershipListener implements MembershipListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterMembershipListener.class);

    @Override
    public void memberAdded(MembershipEvent membershipEvent) {
        LOGGER.info("## Member added : {}", membershipEvent);
    }

    @Override
    public void memberRemoved(MembershipEvent membershipEvent) {
        LOGGER.warn("## Member removed : {}", membershipEvent);
    }

    @Override
    public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent) {
        LOGGER.info("## Member attribute changed: {}", memberAttributeEvent);
    }
}
