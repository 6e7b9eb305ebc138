/*
 * Starts a real Hazelcast member inside the test JVM before the Spring context, aims the
 * application's cache client at it, and drives CacheService through puts, reads, removals, map
 * destruction and client restarts. Where a test must see what actually reached the cluster, it
 * reads the member's map for that prefix directly. The member is static and shared by every test,
 * so each test uses its own prefix to keep its data apart.
 */
package com.lorlanor.cache.service;

import com.hazelcast.config.Config;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.nio.Address;
import com.lorlanor.cache.Application;
import com.lorlanor.cache.utils.CachePrefixConstant;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;
import static org.awaitility.Awaitility.await;

@SpringBootTest(classes = Application.class)
@ExtendWith(OutputCaptureExtension.class)
class CacheServiceTest {

    /**
     * Kept so a second member can be started with the same settings and join this one's cluster.
     */
    private static Config memberConfig;
    private static HazelcastInstance member;
    private static String memberAddress;

    @Autowired
    private CacheService cacheService;

    @BeforeAll
    static void startMember() throws FileNotFoundException {
        // The path is relative, so it is resolved against the working directory, and a missing
        // file fails the whole class before any test runs.
        memberConfig = new XmlConfigBuilder("stubs/hazelcast.xml").build();
        member = Hazelcast.newHazelcastInstance(memberConfig);
        Address address = member.getCluster().getLocalMember().getAddress();
        memberAddress = address.getHost() + ":" + address.getPort();
    }

    /**
     * The supplier is read only when the context resolves the property, which happens after
     * startMember has filled in the address.
     */
    @DynamicPropertySource
    static void memberAddress(DynamicPropertyRegistry registry) {
        registry.add("cache.server.ips", () -> memberAddress);
    }

    @Test
    void getReturnsWhatWasPutWithTheTypeAsked() {
        String prefix = CachePrefixConstant.VEHICLE_IMEI_PREFIX;
        List<String> list = Arrays.asList("a", "b");
        Map<String, Object> map = new HashMap<>();
        map.put("speed", 42);
        cacheService.put(prefix, "value", "truck-7");
        cacheService.put(prefix, "list", list);
        cacheService.put(prefix, "map", map);

        String value = cacheService.get(prefix, "value", String.class);
        List<String> listRead = cacheService.get(prefix, "list", List.class);
        Map<String, Object> mapRead = cacheService.get(prefix, "map", Map.class);
        assertThat(value).isEqualTo("truck-7");
        assertThat(listRead).isEqualTo(list);
        assertThat(mapRead).isEqualTo(map);
        // A stored String asked for as Integer comes back null instead of raising a
        // ClassCastException, the same result as for a key that was never put.
        assertThat((Integer) cacheService.get(prefix, "value", Integer.class)).isNull();
        assertThat((String) cacheService.get(prefix, "missing", String.class)).isNull();
    }

    @Test
    void putKeepsTheEntryForTheDefaultOrGivenExpiry() {
        String prefix = CachePrefixConstant.API_TOKEN;
        IMap<Object, Object> map = member.getMap(prefix);
        cacheService.put(prefix, "default", "token");
        cacheService.put(prefix, "given", "token", 900);
        cacheService.put(prefix, "list", Arrays.asList("a"), 60);

        // Without a given expiry the entry lives seven days; Hazelcast reports the TTL in
        // milliseconds, so 900 seconds reads back as 900000.
        assertThat(map.getEntryView("default").getTtl()).isEqualTo(TimeUnit.DAYS.toMillis(7));
        assertThat(map.getEntryView("given").getTtl()).isEqualTo(TimeUnit.SECONDS.toMillis(900));
        assertThat(map.getEntryView("list").getTtl()).isEqualTo(TimeUnit.SECONDS.toMillis(60));
        // This single-value put refuses 599 seconds and stores nothing, while the list put above
        // accepted 60, so this lower bound applies to this overload and not to the list one.
        assertThatIllegalArgumentException().isThrownBy(() -> cacheService.put(prefix, "short", "token", 599));
        assertThat(map.containsKey("short")).isFalse();
    }

    @Test
    void removeDeletesOnlyThatKey() {
        String prefix = CachePrefixConstant.DEVICE_SERIAL_PREFIX;
        cacheService.put(prefix, "gone", "a");
        cacheService.put(prefix, "kept", "b");

        cacheService.remove(prefix, "gone");

        // Polled rather than checked once, so the test also passes if the removal reaches the
        // member after remove returns.
        await().until(() -> !member.getMap(prefix).containsKey("gone"));
        assertThat((String) cacheService.get(prefix, "kept", String.class)).isEqualTo("b");
    }

    @Test
    void destroyMapDeletesOnlyThatPrefix() {
        cacheService.put(CachePrefixConstant.RULE_PREFIX, "a", "1");
        cacheService.put(CachePrefixConstant.RULE_PREFIX, "b", "2");
        cacheService.put(CachePrefixConstant.DESTINATION_PREFIX, "a", "3");

        cacheService.destroyMap(CachePrefixConstant.RULE_PREFIX);

        // Each prefix names its own distributed map, so destroying RULE_PREFIX empties only that
        // map while DESTINATION_PREFIX keeps its key a.
        assertThat(member.getMap(CachePrefixConstant.RULE_PREFIX).size()).isZero();
        assertThat((String) cacheService.get(CachePrefixConstant.DESTINATION_PREFIX, "a", String.class)).isEqualTo("3");
    }

    @Test
    void logsClusterEventsAndReinitialisesOnceTheClientIsDown(CapturedOutput output) {
        // A second member from the same config joins the cluster, which the application logs as a
        // member being added; it is shut down in finally so a timed-out wait cannot leave it
        // running for later tests.
        HazelcastInstance second = Hazelcast.newHazelcastInstance(memberConfig);
        try {
            await().until(() -> output.getOut().contains("## Member added"));
        } finally {
            second.shutdown();
        }

        // Stopping the client from outside means the following put only succeeds if CacheService
        // notices the stopped instance and brings up a running one.
        cacheService.getHazelcastInstance().shutdown();
        await().until(() -> output.getOut().contains("Node Life Cycle is SHUTTING_DOWN"));
        cacheService.put(CachePrefixConstant.GEOCODE_PREFIX, "after", "restart");

        assertThat(member.getMap(CachePrefixConstant.GEOCODE_PREFIX).get("after")).isEqualTo("restart");
        assertThat(cacheService.getHazelcastInstance().getLifecycleService().isRunning()).isTrue();
    }

    @Test
    void closingTheContextShutsTheClientDown() {
        // Uses a separate context against the same member, so closing it leaves alone the shared
        // context the other tests use.
        ConfigurableApplicationContext context = SpringApplication.run(Application.class, "--cache.server.ips=" + memberAddress);
        HazelcastInstance client = context.getBean(CacheService.class).getHazelcastInstance();

        context.close();

        // The client taken before close is stopped afterwards, which shows that closing the
        // context stops the Hazelcast client too.
        assertThat(client.getLifecycleService().isRunning()).isFalse();
    }
}
