/*
 * Shared protocol vocabulary as compile-time constants: header names, command strings, data-map
 * keys, default values and capability bit flags. Classes read or write these names instead of
 * literals, so both ends of a message agree on the spelling. Header names are uppercase and
 * hyphenated, multi-word commands are uppercase and space-separated, and most data-map keys are
 * lowercase. Nothing here holds state or behaviour, so the only rule is that sender and receiver
 * must use the same value.
 */
package com.melmelia.norverex.integration.jswitch;

/**
 * Fields of an interface are implicitly public static final. Because these are compile-time
 * constants, Java copies their values into each class that uses them, so changing a value only
 * reaches callers once they are recompiled too.
 */
public interface ProtocolConstants {
	
	/**
	 * Header-name keys. These are spelled in uppercase with hyphens, unlike the command strings
	 * further down, which use spaces.
	 */
	String TRANS_ID ="TRANS-ID";
	String SOURCE_ID="SOURCE-ID";
	String CORRELATION_ID="CORRELATION-ID";
	String TARGET_ID="TARGET-ID";
	String MESG_ID ="MESG-ID";
	String TIMESTAMP ="TIMESTAMP";
	String CONTENT_TYPE="CONTENT-TYPE";
	String CONTENT_LENGTH="CONTENT-LENGTH";
	String TOTAL_LENGTH="TOTAL-LENGTH";
	String PROTOCOL_VERSION="PROTOCOL-VERSION";
	String CLIENT_VERSION="CLIENT-VERSION";
	String APP_IDENTIFIER="APP-IDENTIFIER";
	String UPGRADE_DESC="UPGRADE-DESC";
	String MANDATORY_UPGRADE="MANDATORY-UPGRADE";
	String XPAX_ID="X-PAX-USER-ID";
	String APP_TYPE="APP-TYPE";
	
	String VERSION_DATA="VERSION-DATA";
	
	String DESC="DESC";
	/**
	 * A display value rather than a key, which is why it is mixed case and contains a space.
	 */
	String DESC_CHAT_GROUP="Chat group";
	
	String ID="ID";
	String ONLINE_STATUS="ONLINE-STATUS";
	String NICKNAME="NICKNAME";
	
	String MESG="MESG";
	String FROM_GROUP="FROM-GROUP";
	String FROM_PRIVATE="FROM-PRIVATE";
	
	
	String ICON = "ICON";
	
	String WHAT="WHAT";
	String TYPE="TYPE";
	String ACTION="ACTION";
	String ADVERT_ACTION="AD_ACTION";
	String ADVERT_URL="ADVERT-URL";
	String ADVERT_IMP_ID="IMP-ID";
	
	String NAME ="NAME";
	String GROUP_ID="GROUP-ID";

	String REASON = "REASON";	
	String REQUEST_ID="REQUEST-ID";
	String RESPONSE_ID="RESPONSE-ID";
	
	
	String TARGET_TYPE="TARGET-TYPE";
	
	String AUTH="AUTH";
	
	String PRIVATE="PRIVATE";
	
	String CHAT_ID="CHAT-ID";
	
	String UNSET="UNSET";
	
	String SUB_ID="SUB-ID";
	
	String ACCEPTED="ACCEPTED";
	
	String LAST="LAST";
	
	String IGNORE="IGNORE";
	
	String STATUS ="STATUS";
	
	
	String HTTP_PREFIX="HTTP";
	String HTTP_VERSION="HTTP_VERSION";
	String HTTP_STATUS_CODE="HTTP_STATUS_CODE";
	String HTTP_STATUS_MESSAGE="HTTP_STATUS_MESSAGE";
	String HTTP_BODY="HTTP_BODY";
	
	String RESPONSE = "RESPONSE";
	
	String ENCRYPTION_TYPE = "ENCRYPTION-TYPE";
	

	/**
	 * V2 holds the version string itself. The other V2_-prefixed constants are names used
	 * alongside it.
	 */
	String V2="2.0";
	String V2_NOTIFY="NOTIFY";
	
	String V2_BYE="BYE";
	
	
	
	String V2_COMPRESSION="COMPRESSION";

	/**
	 * Both constants hold "STAT". Any code comparing by value cannot tell the header from the
	 * command, and editing one leaves the other unchanged.
	 */
	String V2_STAT_HEADER="STAT";
	String V2_STAT_COMMAND="STAT";
	
	String UTF_8="UTF-8";
	String V2_SUB_PROFILE_QUERY="SUB PROFILE QUERY";
	String V2_PING_INTERVAL="I";
	String V2_RK="RK";
	String V2_STAY_CONNECTED="STAY-CONNECTED";
	String V2_CAPABILITES="CAPABILITIES";
	/**
	 * Each CAPS_ value is a distinct power of two, so it occupies one bit and flags can be
	 * combined with bitwise OR and tested with AND. For example, CAPS_COMPRESSION | CAPS_PREMIUM =
	 * 1 + 16 = 17, and (17 & CAPS_PREMIUM) != 0 shows the premium bit is set. A new flag needs an
	 * unused power of two, or it will overlap an existing one.
	 */
	int CAPS_TINY_PUSH_ENABLED=16384;
	int CAPS_CAN_READ_THROTTLE=32768;
	int CAPS_PROTOCOL_ENCRYPTION=65536;
	
	int CAPS_CHUNK_PROFILE=8192;
	int CAPS_CONTACT_MESGS_ONLY=4096;
	int CAPS_MEDIA_AS_LINK=2048;
	
	int CAPS_ADS=1024;
	int CAPS_CRACKED=512;
	
	int CAPS_DEV=256;	
	
	int CAPS_BRIDGE_HISTORY=128;
	
	int CAPS_NO_GRP_MSG=64;
	int CAPS_NO_PIC_VOICE=32;
	int CAPS_PREMIUM=16;
	int CAPS_USER_DATA=4;
	int CAPS_COMPRESSION=1;
	
	int CAPS_SPAM_FILTER=8;
	
	
	String V2_EXTRA_INFO="EXTRA-INFO";
	
	String CONTACT="CONTACT";
	String CONTACT_ID="CONTACT-ID";
	String CONTACT_UPDATE="CONTACT UPDATE";
	
	String HIST="HIST";
	String MESG_STORED="MESG STORED";
	String MESG_HIST="MESG HIST";
	String MESG_TARGET="MESG-TARGET";
	String CONTACT_ADD="CONTACT ADD";
	
	String LAST_ONLINE="LAST-ONLINE";
	String GROUP_CREATE="GROUP CREATE";
	String GROUP_UPDATE="GROUP UPDATE";
	/**
	 * Numeric update kinds, separate from the string command GROUP_UPDATE.
	 */
	int GROUP_UPDATE_TYPE_ADD=0;
	int GROUP_UPDATE_TYPE_REMOVE=1;
	String GROUP_SUBSCRIBE="GROUP SUBSCRIBE";
	String GROUP_UNSUB="GROUP UNSUB";
	String GROUP_INVITE="GROUP INVITE";
	String CONTACT_DETAIL="CONTACT DETAIL";
	String REMOVE="REMOVE";
	String CONTACT_ADD_RESP="CONTACT ADD RESP";

	/**
	 * Lowercase device-family identifiers, matched as plain strings and not as header names.
	 */
	String LG = "lg";
	String LGTOUCH = "lgtouch";
	String MOTOROLA = "motorola";
	String SAGEMHUAWEI = "sagem-huawei";
	String NOKIA40 = "nokia40";
	String NOKIA60 = "nokia60";
	String NOKIAQWERTY = "nokiaqwerty";
	String HTC = "htc";
	String SAMSUNG = "samsung";
	String SONYERICSSONTOUCH = "sonyericssontouch";
	String SONYERICSSON = "sonyericsson";
	String BLACKBERRY = "blackberry";
	String GENERIC = "generic";
	
	String SUB_PROFILE_QUERY_RESULT="SUB PROFILE QUERY RESULT";
	
	/**
	 * V2_COUNT and COUNT have the same value "COUNT", so they are interchangeable in any equality
	 * check.
	 */
	String V2_COUNT="COUNT";
	String V2_REG="REG";
	String V2_URL="URL";
	String V2_PS="PS";
	
	String V2_PLS_SUBMIT="PLS SUBMIT";
	String V2_PLS_LOC="PLS LOC";
	
	String COUNT="COUNT";
	
	String BALANCE="BALANCE";
	String BALANCE_QUERY="BALANCE QUERY";
	String BALANCE_QUERY_RESULT="BALANCE QUERY RESULT";
	
	String SUB_PROFILE="SUB PROFILE";
	String SUB_PROFILE_UPDATE="SUB PROFILE UPDATE";
	
	String INCLUDE_SELF="INCLUDE-SELF";
	
	String OPERATOR="OPERATOR";
	String UNKNOWN="UNKNOWN";
	
	String P="P";
	String T="T";
	
	String BALANCE_CHANGED="BALANCE CHANGED";
	
	String GHOSTED="GHOSTED";
	
	String SESSION_START = "SESSION-START";
	
	String URL_QUERY="URL QUERY";

	/**
	 * Data-map keys are lowercase. Several share a value under different names: DATAMAP_DESC and
	 * DATAMAP_BRIDGE_DESCRIPTION are both "desc", DATAMAP_TYPE and DATAMAP_BRIDGE_FIELD_TYPE are
	 * both "type", and DATAMAP_COUNTRY and DATAMAP_EXT_LOC_COUNTRY are both "country". Used in the
	 * same map, they address the same entry.
	 */
	String DATAMAP_AREA = "area";
	String DATAMAP_LOCALNAME = "localname";
	String DATAMAP_DESC = "desc";
	String DATAMAP_CONTACT_ID = "contact-id";
	String DATAMAP_CONTACTS = "contacts";
	String DATAMAP_CONTACTS_BLOCKED = "blocked";
	String DATAMAP_CONTACT_ADD = "contact_add";

	String GROUP_ADMIN = "GROUP ADMIN";
	
	String BRIDGE_REGISTER="BRIDGE REGISTER";
	String BRIDGE_REGISTER_FIELDS="BRIDGE REGISTER FIELDS";
	String BRIDGE_TYPE="BRIDGE-TYPE";
	String BRIDGE_ID="BRIDGE-ID";
	String BRIDGE_REGISTER_CANCEL="BRIDGE REGISTER CANCEL";
	
	String BRIDGE_UPDATE="BRIDGE UPDATE";
	String BRIDGE_ON="BRIDGE ON";
	String BRIDGE_OFF="BRIDGE OFF";
	String BRIDGE_MESG="BRIDGE MESG";
	String BRIDGE_CONTACT_ADD="BRIDGE CONTACT ADD";
	String BRIDGE_CONTACT_ADD_RESP="BRIDGE CONTACT ADD RESP";
	String BRIDGE_CONTACT="BRIDGE CONTACT";
	String BRIDGE_CHAT_CONTACT="BRIDGE CHAT CONTACT";
	
	String DATAMAP_MESG="mesg";
	String DATAMAP_BRIDGE="bridge";
	String DATAMAP_PARAMETERS="parameters";
	String DATAMAP_HEADERS="headers";
	String DATAMAP_TIME="time";
	String DATAMAP_SRC="src";
	String DATAMAP_DOMAIN="domain";
	String DATAMAP_ONLINE_STATUS="online-status";
	String DATAMAP_BODY="body";
	String DATAMAP_BRIDGE_NAME="service";
	String DATAMAP_BRIDGE_TYPE="bridge-type";
	String DATAMAP_TYPE="type";
	String DATAMAP_BRIDGE_ID="bridgeid";
	/**
	 * The leading dot lets this be appended to another key. For example, DATAMAP_BRIDGE +
	 * DATAMAP_DOT_CONTACTS gives "bridge.contacts".
	 */
	String DATAMAP_DOT_CONTACTS=".contacts";
	String DATAMAP_ENABLED="enabled";
	String DATAMAP_LOC="loc";
	String DATAMAP_LON="lon";
	String DATAMAP_LAT="lat";
	String DATAMAP_ACCURACY="accuracy";
	String DATAMAP_STATE="state";
	String DATAMAP_COUNTRY="country";
	
	String DATAMAP_BRIDGE_CAPABILITIES="capability";
	String DATAMAP_BRIDGE_AVATAR_HEIGHT="avatar-height";
	String DATAMAP_BRIDGE_AVATAR_WIDTH="avatar-width";
	String DATAMAP_BRIDGE_AVATAR_TYPE="avatar-type";
	
	String DATAMAP_BRIDGE_FIELD_LABEL="label";
	String DATAMAP_BRIDGE_FIELD_TYPE="type";
	String DATAMAP_BRIDGE_FIELD_POSITION="pos";
	String DATAMAP_BRIDGE_FIELD_REGEX="regex";
	String DATAMAP_BRIDGE_FIELD_DEFAULT="default";
	String DATAMAP_BRIDGE_FIELD_REQUIRED="required";
	String DATAMAP_BRIDGE_DESCRIPTION = "desc";
	
	/**
	 * Capitalised labels, unlike the lowercase field keys above them, so case-sensitive
	 * comparisons must keep this exact spelling.
	 */
	String DATAMAP_BRIDGE_FIELD_USERNAME="Username";
	String DATAMAP_BRIDGE_FIELD_PASSWORD="Password";
	String DATAMAP_BRIDGE_FIELD_ENCRYPTION="Encryption";
	String DATAMAP_BRIDGE_FIELD_PROTOCOL="Protocol";
	
	String DATAMAP_NICKNAME = "nickname";
	String DATAMAP_A="a";
	String DATAMAP_U="u";
	
	String DATAMAP_CAPABILITIES="capabilities";
	
	/**
	 * Unlike most keys, this one is a dotted path. The same style appears in
	 * DATAMAP_USER_DATA_LOC, DATAMAP_EXT_ACL and DATAMAP_EXT_PROFILE.
	 */
	String DATAMAP_EXTBRIDGE_PENDING="user_data.extbridge.pending";
	String DATAMAP_EXTBRIDGE_F_REQ="f_req";
	
	String DATAMAP_BRIDGE_FIELD_VALUE="value";
	String DATAMAP_URL="url";
	
	String DATAMAP_NAME="name";
	
	String DATAMAP_USERNAME="username";
	
	String DATAMAP_GROUP_MISSED_MESSAGES = "gmissed";
	
	
	String DATAMAP_PRIVILEGES="privileges";
	
	String DATAMAP_USER_ACL="user_acl";
	
	String DATAMAP_SPOKEN_LANG = "lang";

	String DATAMAP_USER_DATA_LOC = "user_data.loc";

	String DATAMAP_EXT_NAME1 = "name1";

	String DATAMAP_EXT_NAME2 = "name2";
	
	String DATAMAP_EXT_NAME3 = "name3";
	
	String DATAMAP_EXT_DOB_DAY = "dob_d";

	String DATAMAP_EXT_DOB_FLAGS = "dob_flags";

	String DATAMAP_EXT_DOB_MONTH = "dob_m";

	String DATAMAP_EXT_DOB_YEAR = "dob_y";

	String DATAMAP_EXT_SEX = "sex";

	String DATAMAP_EXT_UTC_OFFSET = "utc_offset";

	String DATAMAP_EXT_RELSTATUS = "relstatus";

	/**
	 * DATAMAP_EXT_LOC_* repeat the plain location keys ("country", "accuracy", "lat", "lon"). Code
	 * that builds extended and plain location entries in one map would therefore write the same
	 * keys.
	 */
	String DATAMAP_EXT_LOC_COUNTRY = "country";

	String DATAMAP_EXT_LOC_ACCURACY = "accuracy";

	String DATAMAP_EXT_LOC_HOME = "home";

	String DATAMAP_EXT_LOC_LAT = "lat";

	String DATAMAP_EXT_LOC_LON = "lon";
	
	String DATAMAP_EXT_LOC_NAME = "name";
	
	String DATAMAP_EXT_ABOUT = "about";
	
	String DATAMAP_EXT_URLS = "urls";
	
	String DATAMAP_EXT_AFTER = "after";
	
	String DATAMAP_EXT_TAGS = "tags";
	
	String DATAMAP_EXT_ACL = "user_acl.ext";
	
	String DATAMAP_GROUP_ID = "group-id";
	String DATAMAP_SUB_ID = "sub-id";

	String LOGON = "LOGON";

	String LOGON_FAILED = "LOGON FAILED";

	/**
	 * Timeout in seconds. 3600 seconds is one hour; multiply by 1000 wherever an API expects
	 * milliseconds.
	 */
	int DEFAULT_SESSION_TIMEOUT_SEC = 3600;
	
	/**
	 * A carriage return followed by a line feed, the line terminator used by HTTP-style text.
	 */
	String HTTP_CRNL = "\r\n";

	String HTTP_SEPARATOR = ":";
	
	String DATAMAP_ONE = "1";

	/**
	 * Negative, so it cannot be mistaken for a real accuracy measure, which is never below zero.
	 */
	int DEFAULT_ACCURACY_VALUE = -1;

	String DATAMAP_EXT_PROFILE = "user_data.ext";

	/**
	 * 1000 lies outside both the latitude range (-90 to 90) and the longitude range (-180 to 180),
	 * so it can never equal a real coordinate.
	 */
	int DEFAULT_LONLAT_VALUE = 1000;
	
	String DATAMAP_DEVICE_TYPE = "device-type";
	
	String DATAMAP_GROUP_SUB = "group_sub";
	
	int DEFAULT_ACL_VALUE = 14;
	
	String DATAMAP_SUPPORTED_BRIDGES = "supported_services";
	
	String DATAMAP_ICON_CHECKSUM_LIST = "checksum_list";
	
	String DATAMAP_ICON_CHECKSUM = "checksum";

	/**
	 * Mixed case, unlike the other data-map keys, so any lookup must match this exact
	 * capitalisation.
	 */
	String DATAMAP_ICON_ID = "Icon-Id";
	
	String DATAMAP_STATUS = "status";

	
}
