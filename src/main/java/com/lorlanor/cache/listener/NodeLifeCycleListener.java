/*
 * Logs every lifecycle state change of the Hazelcast client; CacheClient attaches a new instance
 * after each successful client creation.
 */
package com.lorlanor.cache.listener;

import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.LifecycleListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NodeLifeCycleListener implements LifecycleListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(NodeLifeCycleListener.class);

    @Override
    public void stateChanged(LifecycleEvent event) {
        LOGGER.info("Node Life Cycle is {}", event.getState());
    }
}
