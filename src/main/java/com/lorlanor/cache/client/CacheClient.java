/*
 * Wraps a Hazelcast client and exposes string-keyed maps, each named by a prefix, for put, remove,
 * get and destroy. The client is built at startup from a group name, a password and
 * space-separated server addresses; if building fails, the error is logged and sent through
 * LogNotifier rather than thrown, so the instance stays null. Two paths restart the client. A
 * scheduled check every 300000 ms rebuilds it when it is null or not running. Before each
 * operation, setHazelcastInstanceActiveIfNotRunning shuts down and rebuilds an instance that is
 * not running, but leaves a null one alone. Every public operation logs and swallows its
 * exceptions, and get answers null on a miss, an error or a timeout.
 */
package com.lorlanor.cache.client;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.ListenerConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.lorlanor.cache.listener.ClusterMembershipListener;
import com.lorlanor.cache.listener.NodeLifeCycleListener;
import com.lorlanor.log.notifier.LogNotifier;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Configurable
public class CacheClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(CacheClient.class);
    /**
     * Group name and password used to join the cluster; both fall back to defaults when the
     * properties are unset.
     */
    @Value("${cache.group.name:dev}")
    private String group;
    @Value("${cache.group.password:dev-pass}")
    private String hazelCastPassword;
    /**
     * Has no default, so the placeholder cannot be resolved without cache.server.ips; buildNetwork
     * splits it on single spaces into separate addresses.
     */
    @Value("${cache.server.ips}")
    private String url;
    /**
     * Null until initialize succeeds, and still null after a failed first attempt; each operation
     * checks it before use.
     */
    private HazelcastInstance hazelcastInstance = null;

    @Autowired
    private LogNotifier logNotifier;

    @PostConstruct
    public void init() {
        initialize();
    }

    private void initialize() {
        LOGGER.info("Initializing HazelCast.....");
        try {
            // If creation throws, the field keeps its previous value: null at startup, or the old
            // stopped instance when called from checkCacheStatus.
            hazelcastInstance = HazelcastClient.newHazelcastClient(getClientConfig());
            addNodeLifeCycle();
            LOGGER.info("HazelCast Initialized!!");
        } catch (Exception e) {
            LOGGER.error("Exception occurred while starting cache", e);
            logNotifier.send("Exception occurred while starting hazelcast ", e);
        }
    }

    /**
     * Runs every 300000 ms (five minutes) and, unlike the per-operation check, also recovers when
     * the instance is null, for example after a failed startup.
     */
    @Scheduled(fixedRateString = "300000")
    private void checkCacheStatus() {
        if (hazelcastInstance == null || !hazelcastInstance.getLifecycleService().isRunning()) {
            LOGGER.warn("Hazelcast instance is down, restarting");
            initialize();
        }
    }

    public HazelcastInstance getHazelcastInstance() {
        return hazelcastInstance;
    }

    private void addNodeLifeCycle() {
        hazelcastInstance.getLifecycleService().addLifecycleListener(new NodeLifeCycleListener());
    }

    /**
     * The membership listener is put into the config rather than added later, so it is attached as
     * the client connects.
     */
    private ClientConfig getClientConfig() {
        ClientConfig config = new ClientConfig();
        config.setGroupConfig(getGroupConfig());
        config.setNetworkConfig(buildNetwork());
        addMemberListener(config);
        return config;
    }

    private void addMemberListener(ClientConfig config) {
        config.addListenerConfig(new ListenerConfig(new ClusterMembershipListener()));
    }

    private GroupConfig getGroupConfig() {
        GroupConfig groupConfig = new GroupConfig();
        groupConfig.setName(group);
        groupConfig.setPassword(hazelCastPassword);
        return groupConfig;
    }

    private ClientNetworkConfig buildNetwork() {
        LOGGER.info("Building network configuration for HazelCast.....");
        ClientNetworkConfig network = new ClientNetworkConfig();
        // For example "a:5701 b:5701" becomes two addresses the client may try.
        network.addAddress(url.split(" "));
        // Each connection attempt waits up to 5000 ms, with at most 3 attempts spaced 3000 ms
        // apart.
        network.setConnectionTimeout(5000);
        network.setConnectionAttemptLimit(3);
        network.setConnectionAttemptPeriod(3000);
        return network;
    }

    /**
     * Called before every operation. A null instance is only logged and left for the scheduled
     * check. A stopped instance is shut down, cleared and rebuilt. Exceptions are logged, not
     * thrown, so the caller goes on and checks for null itself.
     */
    private void setHazelcastInstanceActiveIfNotRunning() {
        try {
            if (hazelcastInstance == null) {
                LOGGER.error("*********HC CACHE CLIENT IS NOT INITIALIZED*********");
                return;
            }
            if (!hazelcastInstance.getLifecycleService().isRunning()) {
                LOGGER.warn("Hazelcast instance is not running, restarting");
                hazelcastInstance.getLifecycleService().shutdown();
                hazelcastInstance = null;
                LOGGER.info("Re-initializing the HC");
                initialize();
            }
        } catch (Exception e) {
            LOGGER.error("Exception occurred while setting HC instance if not running", e);
        }
    }

    /**
     * Runs when the Spring context closes; nothing happens if the client never started.
     */
    @PreDestroy
    public void shutDownClient() {
        if (hazelcastInstance != null) {
            LOGGER.info("Shutting down HazelCast....");
            hazelcastInstance.shutdown();
        }
    }

    /**
     * Writes with a per-entry time to live in the map named by prefix; set does not return the
     * previous value. When the client is unavailable, the write is dropped silently.
     */
    public void put(String prefix, String key, int expireTimeInSeconds, Object value) {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Set data in cache for key [{}] with value [{}] and expiry time [{}]", key, value, expireTimeInSeconds);
            }
            setHazelcastInstanceActiveIfNotRunning();
            if (hazelcastInstance != null) {
                hazelcastInstance.getMap(prefix).set(key, value, expireTimeInSeconds, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            LOGGER.error("Exception occurred while setting data cache for key [{}]", key, e);
        }
    }

    public void remove(String prefix, String key) {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Going to delete data from cache with prefix [{}] and key [{}] ", prefix, key);
            }
            setHazelcastInstanceActiveIfNotRunning();
            if (hazelcastInstance != null) {
                IMap<Object, Object> map = hazelcastInstance.getMap(prefix);
                if (map != null) {
                    // removeAsync returns before the removal finishes, so a get issued right
                    // afterwards may still see the value.
                    map.removeAsync(key);
                }
            }
        } catch (Exception e) {
            LOGGER.error("exception occurred while deleted the data from cache for key:" + key, e);
        }
    }

    public Object get(String prefix, String key) {
        try {
            setHazelcastInstanceActiveIfNotRunning();
            if (hazelcastInstance == null) {
                return null;
            }
            return getObject(prefix, key);
        } catch (Exception e) {
            LOGGER.error("exception occurred while getting the data from cache for key {}", key, e);
            return null;
        }
    }

    /**
     * Waits at most 2 seconds for the asynchronous read. A timeout or failure is logged and
     * returns null, just like a missing key. The finally block cancels the future without
     * interrupting it, which has no effect once it has completed.
     */
    private Object getObject(String prefix, String key) {
        Future<Object> future = null;
        try {
            IMap<Object, Object> map = hazelcastInstance.getMap(prefix);
            future = map.getAsync(key);
            if (future == null) {
                return null;
            } else {
                return future.get(2, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            LOGGER.error("Exception occurred while reading data in async mode for key {}", key, e);
        } finally {
            if (future != null) {
                future.cancel(false);
            }
        }
        return null;
    }

    /**
     * Destroying drops the whole map and every entry under the prefix; a later getMap with the
     * same prefix yields a new, empty map. The size is logged before the map goes.
     */
    public void destroyMap(String prefix) {
        try {
            setHazelcastInstanceActiveIfNotRunning();
            if (hazelcastInstance != null) {
                LOGGER.warn("********* Going to destroy the map, this is too dangerous *********");
                IMap<Object, Object> iMap = hazelcastInstance.getMap(prefix);
                if (iMap != null) {
                    LOGGER.warn("Going to destroy the hazelcast IMP with size [{}]", iMap.size());
                    iMap.destroy();
                    LOGGER.warn("Map [{}] has been destroyed, all the keys associated with this removed", prefix);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Exception occurred while destroying the map", e);
        }
    }

}
