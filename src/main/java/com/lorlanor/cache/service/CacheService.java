/*
 * Gives callers a typed front over CacheClient. The put overloads accept a single Serializable, a
 * list or a map, and store it either with a one-week default expiry or with a given expiry. get
 * returns the value only if it matches the requested type, and remove and destroyMap pass straight
 * through. Because CacheClient logs and absorbs cache failures, callers see no exceptions from the
 * cache itself; the only one thrown here is the expiry check on the single-value overload.
 */
package com.lorlanor.cache.service;

import com.hazelcast.core.HazelcastInstance;
import com.lorlanor.cache.client.CacheClient;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

@Service
public class CacheService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CacheManager.class);

    /**
     * 60 * 60 * 24 * 7 = 604800 seconds, one week.
     */
    private static final int DEFAULT_EXPIRY_TIME_IN_SECOND = 60 * 60 * 24 * 7;

    @Autowired
    private CacheClient cacheClient;


    public void put(@NotNull String prefix, @NotNull String key, @NotNull Serializable serializable) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to put data into cache with prefix {} and key {}", prefix, key);
        }
        cacheClient.put(prefix, key, DEFAULT_EXPIRY_TIME_IN_SECOND, serializable);
    }

    /**
     * Throws before touching the cache when the expiry is under 600 seconds: 599 is rejected,
     * while 600 is stored.
     */
    public void put(@NotNull String prefix, @NotNull String key, @NotNull Serializable serializable, int expiryTimeInSecond) {
        if (expiryTimeInSecond < 10 * 60) {
            throw new IllegalArgumentException("Expiry time can not be less than 600 seconds");
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to put data into cache with prefix {} and key {}", prefix, key);
        }
        cacheClient.put(prefix, key, expiryTimeInSecond, serializable);
    }


    public void put(@NotNull String prefix, @NotNull String key, @NotNull List<? extends Serializable> serializable) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to put data into cache with prefix {} and key {}", prefix, key);
        }
        cacheClient.put(prefix, key, DEFAULT_EXPIRY_TIME_IN_SECOND, serializable);
    }

    public void put(@NotNull String prefix, @NotNull String key, @NotNull List<? extends Serializable> serializable, int expiryTimeInSecond) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to put data into cache with prefix {} and key {}", prefix, key);
        }
        cacheClient.put(prefix, key, expiryTimeInSecond, serializable);
    }


    public void put(@NotNull String prefix, @NotNull String key, @NotNull Map<String, Object> serializable) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to put data into cache with prefix {} and key {}", prefix, key);
        }
        cacheClient.put(prefix, key, DEFAULT_EXPIRY_TIME_IN_SECOND, serializable);
    }

    public void put(@NotNull String prefix, @NotNull String key, @NotNull Map<String, Object> serializable, int expiryTimeInSecond) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to put data into cache with prefix {} and key {}", prefix, key);
        }
        cacheClient.put(prefix, key, expiryTimeInSecond, serializable);
    }

    public void remove(@NotNull String prefix, @NotNull String key) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to remove data from cache with prefix {} and key {}", prefix, key);
        }
        cacheClient.remove(prefix, key);
    }


    /**
     * A miss, an error, a timeout or a value of another class all come back as null; for example,
     * a stored String asked for with Integer.class gives null. The cast is unchecked, so if the
     * caller's T differs from type, the mismatch surfaces at the caller's assignment.
     */
    public <T extends Serializable> T get(String prefix, @NotNull String key, @NotNull Class type) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to get data into cache with prefix [{}] and key [{}] and type [{}]", prefix, key, type);
        }
        Object obj = cacheClient.get(prefix, key);
        return (type.isInstance(obj)) ? (T) obj : null;
    }

    public void destroyMap(@NotNull String prefix) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Clearing cache map for prefix [{}]", prefix);
        }
        cacheClient.destroyMap(prefix);
    }

    /**
     * Returns the raw instance, which may be null if the client failed to start, and skips the
     * restart check that the other operations perform.
     */
    public HazelcastInstance getHazelcastInstance() {
        return cacheClient.getHazelcastInstance();
    }

}
