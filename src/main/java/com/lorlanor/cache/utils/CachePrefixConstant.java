/*
 * Groups string constants in one holder that cannot be instantiated, so other code can refer to
 * the same literal values by name; it has no behavior or other state.
 */
package com.lorlanor.cache.utils;

public class CachePrefixConstant {

	/**
	 * The only constructor is private, so other classes can neither instantiate nor subclass this
	 * holder.
	 */
	private CachePrefixConstant() {
		
	}
	
	/**
	 * These are compile-time constants, which Java inlines into using classes, so changing a value
	 * means recompiling its callers.
	 */
	public static final String AUTHENTICATION_TOKEN_PREFIX = "authentication-token";
	
	public static final String DEVICE_SERIAL_PREFIX = "deviceSN";
	
	public static final String VEHICLE_NAME_PREFIX = "vehicle-name";

	public static final String VEHICLE_IMEI_PREFIX = "vehicle-imei";

	public static final String VEHICLEID_PREFIX = "vehicle-vehicleId";

	public static final String VEHICLEID_VIN_PREFIX = "vin-vehicleId";

	public static final String META_KEY_PREFIX = "meta-key";

	public static final String TAG_KEY_PREFIX = "tag-key";

	public static final String CUSTOMER_GROUP_PREFIX = "customer-group";
	
	public static final String GEOCODE_PREFIX = "geocode";

	public static final String DEVICE_OTA_CMD_IMEI = "ota-cmd-imei";

	/**
	 * This value differs in letter case from VEHICLE_IMEI_PREFIX, so the two strings are never
	 * equal.
	 */
	public static final String DEVICE_IMEI_PREFIX = "device-IMEI";

	public static final String UPD_FOTA_FLAG = "udpFotaFlag";

	public static final String TCP_FOTA_FLAG = "tcpFotaFlag";
		
	public static final String API_TOKEN = "apiToken";
	
	public static final String RULE_PREFIX = "rule";
	
	public static final String DESTINATION_PREFIX = "destination";
	
	public static final String DESTINATION_CONNECTION_PREFIX = "destinationConnection";
	
	public static final String LAST_COMMUNICATION = "lastCommunication";

	public static final String USER_GROUPS = "user-groups";

	public static final String KAFKA_LATEST_PUBLISHED = "kafkaLatestPublished";

}
