/*
 * Boots the whole application with its cache client aimed at an address where nothing answers. It
 * then checks three things: the failed start is reported to the notifier, reads fall back to null
 * instead of throwing, and the scheduled health check notices the missing client and tries again.
 */
package com.lorlanor.cache.client;

import com.lorlanor.cache.Application;
import com.lorlanor.cache.service.CacheService;
import com.lorlanor.cache.utils.CachePrefixConstant;
import com.lorlanor.log.notifier.LogNotifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;

// no member listens on this loopback port
@SpringBootTest(classes = Application.class, properties = "cache.server.ips=127.0.0.1:5999")
@ExtendWith(OutputCaptureExtension.class)
class CacheClientTest {

    /**
     * Spied so the real notifier still logs while its calls can be verified.
     */
    @SpyBean
    private LogNotifier logNotifier;

    @Autowired
    private CacheService cacheService;

    @Test
    void startsNotifiesAndRetriesOnScheduleWhenNoMemberAnswers(CapturedOutput output) {
        // The context has already loaded by this point, so the start failure was caught and
        // reported rather than thrown.
        verify(logNotifier, atLeastOnce()).send(eq("Exception occurred while starting hazelcast "), any(IllegalStateException.class));
        assertThat((String) cacheService.get(CachePrefixConstant.GEOCODE_PREFIX, "key", String.class)).isNull();
        // the scheduled check runs once at start, then every 5 minutes
        await().until(() -> output.getOut().contains("Hazelcast instance is down, restarting"));
    }
}
