/*
 * Defines a flat table of named int values: a final class whose only members are public static
 * final int fields, with no methods, so callers use the numbers directly by name. Most fields get
 * a literal in their declaration, which makes them compile-time constants that the Java compiler
 * copies into every class that names them. Nine pref_ fields are blank finals filled in by the
 * static initializer at the end, so reads of those nine go through this class at run time. Values
 * rise in declaration order with occasional gaps, and names are sorted by character code,
 * uppercase before lowercase. Nothing is written after class initialization.
 */
package app.resources;

/**
 * Final, with static members only, so the class acts purely as a namespace. Keeping two fields
 * from ever sharing a value matters to any caller that puts several of these numbers into one
 * switch: a repeated value among literal-initialized fields would make that switch fail to compile
 * with a duplicate case label.
 */
public final class StringResources {
	/**
	 * Opens a run that climbs by exactly one per declaration through EXTERNAL_REPORT_REFERENCE,
	 * which sits 110 fields further down at 2131820544 + 110 = 2131820654. Because this is a
	 * literal in a static final int, any class that reads it stores 2131820544 in its own
	 * bytecode. Editing the number here changes nothing in those classes until they are recompiled
	 * as well.
	 */
	public static final int AEROBIC_HEART_RATE_LOWER_LIMIT = 2131820544;
	public static final int AEROBIC_HEART_RATE_UPPER_LIMIT = 2131820545;
	public static final int AEROBIC_THRESHOLD = 2131820546;
	public static final int AGE = 2131820547;
	public static final int AGGREGATE = 2131820548;
	public static final int ALERT_CATEGORY_ID = 2131820549;
	/**
	 * Despite the BIT_MASK suffix, the value is just the next step after ALERT_CATEGORY_ID,
	 * 2131820549 + 1 = 2131820550. Nothing here derives one from the other, so neither should be
	 * combined with bitwise operators on the strength of the name alone.
	 */
	public static final int ALERT_CATEGORY_ID_BIT_MASK = 2131820550;
	public static final int ALERT_LEVEL = 2131820551;
	public static final int ALERT_NOTIFICATION_CLIENT = 2131820552;
	public static final int ALERT_NOTIFICATION_CONTROL_POINT = 2131820553;
	public static final int ALERT_NOTIFICATION_PROFILE = 2131820554;
	public static final int ALERT_NOTIFICATION_SERVER = 2131820555;
	public static final int ALERT_NOTIFICATION_SERVICE = 2131820556;
	public static final int ALERT_STATUS = 2131820557;
	public static final int ALTITUDE = 2131820558;
	public static final int ANAEROBIC_HEART_RATE_LOWER_LIMIT = 2131820559;
	public static final int ANAEROBIC_HEART_RATE_UPPER_LIMIT = 2131820560;
	public static final int ANAEROBIC_THRESHOLD = 2131820561;
	public static final int ANALOG = 2131820562;
	public static final int APPARENT_WIND_DIRECTION = 2131820563;
	public static final int APPARENT_WIND_SPEED = 2131820564;
	public static final int APPEARANCE = 2131820565;
	public static final int AUTOMATION_IO = 2131820566;
	public static final int AUTOMATION_IO_CLIENT = 2131820567;
	public static final int AUTOMATION_IO_PROFILE = 2131820568;
	public static final int AUTOMATION_IO_SERVER = 2131820569;
	public static final int BAROMETRIC_PRESSURE_TREND = 2131820570;
	public static final int BASIC_ECG_HEART_RATE = 2131820571;
	public static final int BATTERY_LEVEL = 2131820572;
	public static final int BATTERY_SERVICE = 2131820573;
	public static final int BLOOD_PRESSURE = 2131820574;
	public static final int BLOOD_PRESSURE_COLLECTOR = 2131820575;
	public static final int BLOOD_PRESSURE_FEATURE = 2131820576;
	public static final int BLOOD_PRESSURE_MEASUREMENT = 2131820577;
	public static final int BLOOD_PRESSURE_MONITOR = 2131820578;
	public static final int BLOOD_PRESSURE_PROFILE = 2131820579;
	public static final int BLOOD_PRESSURE_SENSOR = 2131820580;
	public static final int BODY_COMPOSITION = 2131820581;
	public static final int BODY_COMPOSITION_ANALYZER = 2131820582;
	public static final int BODY_COMPOSITION_FEATURE = 2131820583;
	public static final int BODY_COMPOSITION_MEASUREMENT = 2131820584;
	public static final int BODY_SENSOR_LOCATION = 2131820585;
	public static final int BODY_THERMOMETER = 2131820586;
	public static final int BODY_WEIGHT_SCALE = 2131820587;
	public static final int BOND_MANAGEMENT = 2131820588;
	public static final int BOND_MANAGEMENT_CONTROL_POINT = 2131820589;
	public static final int BOND_MANAGEMENT_FEATURE = 2131820590;
	public static final int BOOT_KEYBOARD_INPUT_REPORT = 2131820591;
	public static final int BOOT_KEYBOARD_OUTPUT_REPORT = 2131820592;
	public static final int BOOT_MOUSE_INPUT_REPORT = 2131820593;
	public static final int CARBON_MONOXIDE_SENSOR = 2131820594;
	public static final int CARDIOVASCULAR_FITNESS_AND_ACTIVITY_MONITOR = 2131820595;
	public static final int CENTRAL_ADDRESS_RESOLUTION = 2131820596;
	public static final int CGM_FEATURE = 2131820597;
	public static final int CGM_MEASUREMENT = 2131820598;
	public static final int CGM_SESSION_RUN_TIME = 2131820599;
	public static final int CGM_SESSION_START_TIME = 2131820600;
	public static final int CGM_SPECIFIC_OPS_CONTROL_POINT = 2131820601;
	public static final int CGM_STATUS = 2131820602;
	public static final int CHARACTERISTIC_AGGREGATE_FORMAT = 2131820603;
	public static final int CHARACTERISTIC_EXTENDED_PROPERTIES = 2131820604;
	public static final int CHARACTERISTIC_PRESENTATION_FORMAT = 2131820605;
	public static final int CHARACTERISTIC_USER_DESCRIPTION = 2131820606;
	public static final int CLIENT_CHARACTERISTIC_CONFIGURATION = 2131820607;
	public static final int CONTACT_CLOSURE_SENSOR = 2131820608;
	public static final int CONTINUOUS_GLUCOSE_MONITORING = 2131820609;
	public static final int CONTINUOUS_GLUCOSE_MONITORING_COLLECTOR = 2131820610;
	public static final int CONTINUOUS_GLUCOSE_MONITORING_PROFILE = 2131820611;
	public static final int CONTINUOUS_GLUCOSE_MONITORING_SENSOR = 2131820612;
	public static final int CSC_FEATURE = 2131820613;
	public static final int CSC_MEASUREMENT = 2131820614;
	public static final int CURRENT_TIME = 2131820615;
	public static final int CURRENT_TIME_SERVICE = 2131820616;
	public static final int CYCLING_POWER = 2131820617;
	public static final int CYCLING_POWER_BROADCASTER = 2131820618;
	public static final int CYCLING_POWER_COLLECTOR = 2131820619;
	public static final int CYCLING_POWER_CONTROL_POINT = 2131820620;
	public static final int CYCLING_POWER_FEATURE = 2131820621;
	public static final int CYCLING_POWER_MEASUREMENT = 2131820622;
	public static final int CYCLING_POWER_OBSERVER = 2131820623;
	public static final int CYCLING_POWER_PROFILE = 2131820624;
	public static final int CYCLING_POWER_SENSOR = 2131820625;
	public static final int CYCLING_POWER_VECTOR = 2131820626;
	public static final int CYCLING_SPEED_AND_CADENCE = 2131820627;
	public static final int CYCLING_SPEED_AND_CADENCE_COLLECTOR = 2131820628;
	public static final int CYCLING_SPEED_AND_CADENCE_PROFILE = 2131820629;
	public static final int CYCLING_SPEED_AND_CADENCE_SENSOR = 2131820630;
	public static final int DATABASE_CHANGE_INCREMENT = 2131820631;
	public static final int DATE_OF_BIRTH = 2131820632;
	public static final int DATE_OF_THRESHOLD_ASSESSMENT = 2131820633;
	public static final int DATE_TIME = 2131820634;
	public static final int DAY_DATE_TIME = 2131820635;
	public static final int DAY_OF_WEEK = 2131820636;
	public static final int DESCRIPTOR_VALUE_CHANGED = 2131820637;
	public static final int DEVICE_INFORMATION = 2131820638;
	public static final int DEVICE_NAME = 2131820639;
	public static final int DEW_POINT = 2131820640;
	public static final int DIGITAL = 2131820641;
	public static final int DST_OFFSET = 2131820642;
	public static final int ELEVATION = 2131820643;
	public static final int EMAIL_ADDRESS = 2131820644;
	public static final int ENURESIS_SENSOR = 2131820645;
	public static final int ENVIRONMENTAL_SENSING = 2131820646;
	public static final int ENVIRONMENTAL_SENSING_COLLECTOR = 2131820647;
	public static final int ENVIRONMENTAL_SENSING_CONFIGURATION = 2131820648;
	public static final int ENVIRONMENTAL_SENSING_MEASUREMENT = 2131820649;
	public static final int ENVIRONMENTAL_SENSING_PROFILE = 2131820650;
	public static final int ENVIRONMENTAL_SENSING_SENSOR = 2131820651;
	public static final int ENVIRONMENTAL_SENSING_TRIGGER_SETTING = 2131820652;
	/**
	 * The 256 is only part of the identifier. The value, 2131820653, is simply this field's
	 * position in the run and has no arithmetic link to 256.
	 */
	public static final int EXACT_TIME_256 = 2131820653;
	/**
	 * Ends the first contiguous run at 2131820654. The next declaration jumps to 2131820657, so
	 * 2131820655 and 2131820656 belong to no field in this class.
	 */
	public static final int EXTERNAL_REPORT_REFERENCE = 2131820654;
	/**
	 * Starts a second run that rises by one through RUNNING_SPEED_AND_CADENCE_SENSOR, 172
	 * declarations later, at 2131820657 + 172 = 2131820829. Because of the gap just above, a value
	 * cannot be computed by counting fields from the top of the class; it has to be looked up by
	 * name.
	 */
	public static final int FALL_SENSOR = 2131820657;
	public static final int FAT_BURN_HEART_RATE_LOWER_LIMIT = 2131820658;
	public static final int FAT_BURN_HEART_RATE_UPPER_LIMIT = 2131820659;
	public static final int FIELD_BODY_MOVEMENT_DETECTION = 2131820660;
	public static final int FIELD_BODY_MOVEMENT_DETECTION_FLAG = 2131820661;
	public static final int FIELD_BODY_MOVEMENT_DURING_MEASUREMENT = 2131820662;
	public static final int FIELD_CUFF_FITS_PROPERLY = 2131820663;
	public static final int FIELD_CUFF_FIT_DETECTION = 2131820664;
	public static final int FIELD_CUFF_FIT_DETECTION_FLAG = 2131820665;
	public static final int FIELD_CUFF_TOO_LOOSE = 2131820666;
	/**
	 * The FIELD_ date parts are ordered by name, not by size of unit: DAY 2131820667, HOURS
	 * 2131820671, MINUTES 2131820681, MONTH 2131820683, SECONDS 2131820694, YEAR 2131820700.
	 * Comparing these numbers therefore does not rank year above month above day.
	 */
	public static final int FIELD_DAY = 2131820667;
	public static final int FIELD_DIASTOLIC = 2131820668;
	/**
	 * FIELD_FALSE is 2131820669 and FIELD_TRUE further down is 2131820696. Neither is 0 or 1, so
	 * they cannot stand in for booleans or serve as array indexes; compare against the fields by
	 * name.
	 */
	public static final int FIELD_FALSE = 2131820669;
	public static final int FIELD_FIRMWARE_REVISION = 2131820670;
	public static final int FIELD_HOURS = 2131820671;
	public static final int FIELD_IMPROPER_MEASUREMENT_POSITION = 2131820672;
	public static final int FIELD_IRREGULAR_PULSE_DETECTED = 2131820673;
	public static final int FIELD_IRREGULAR_PULSE_DETECTION = 2131820674;
	public static final int FIELD_IRREGULAR_PULSE_DETECTION_FLAG = 2131820675;
	public static final int FIELD_MANUFACTURER_NAME = 2131820676;
	public static final int FIELD_MEAN_ARTERIAL = 2131820677;
	public static final int FIELD_MEASUREMENT_POSITION_DETECTION = 2131820678;
	public static final int FIELD_MEASUREMENT_POSITION_DETECTION_FLAG = 2131820679;
	public static final int FIELD_MEASUREMENT_STATUS = 2131820680;
	public static final int FIELD_MINUTES = 2131820681;
	public static final int FIELD_MODEL_NUMBER = 2131820682;
	public static final int FIELD_MONTH = 2131820683;
	public static final int FIELD_MULTIPLE_BOND = 2131820684;
	public static final int FIELD_NO_BODY_MOVEMENT = 2131820685;
	public static final int FIELD_NO_IRREGULAR_PULSE_DETECTED = 2131820686;
	public static final int FIELD_PROPER_MEASUREMENT_POSITION = 2131820687;
	public static final int FIELD_PULSE_RATE = 2131820688;
	public static final int FIELD_PULSE_RATE_EXCEEDS_UPPER_LIMIT = 2131820689;
	public static final int FIELD_PULSE_RATE_IS_LESS_THAN_LOWER_LIMIT = 2131820690;
	public static final int FIELD_PULSE_RATE_IS_WITHIN_THE_RANGE = 2131820691;
	public static final int FIELD_PULSE_RATE_RANGE_DETECTION = 2131820692;
	public static final int FIELD_PULSE_RATE_RANGE_DETECTION_FLAGS = 2131820693;
	public static final int FIELD_SECONDS = 2131820694;
	public static final int FIELD_SYSTOLIC = 2131820695;
	public static final int FIELD_TRUE = 2131820696;
	/**
	 * KPA and MMHG are neighbors, 2131820697 and 2131820698, only because K sorts before M.
	 * Inserting a new FIELD_UNIT_ name between them would mean renumbering every later literal in
	 * the run to keep it contiguous.
	 */
	public static final int FIELD_UNIT_KPA = 2131820697;
	public static final int FIELD_UNIT_MMHG = 2131820698;
	public static final int FIELD_USER_ID = 2131820699;
	public static final int FIELD_YEAR = 2131820700;
	public static final int FIND_ME_LOCATOR = 2131820701;
	public static final int FIND_ME_PROFILE = 2131820702;
	public static final int FIND_ME_TARGET = 2131820703;
	public static final int FIRMWARE_REVISION_STRING = 2131820704;
	public static final int FIRST_NAME = 2131820705;
	public static final int FIVE_ZONE_HEART_RATE_LIMITS = 2131820706;
	public static final int FLOOR_NUMBER = 2131820707;
	public static final int GAS_SENSOR = 2131820708;
	public static final int GENDER = 2131820709;
	public static final int GENERIC_ACCESS = 2131820710;
	public static final int GENERIC_ACCESS_PROFILE = 2131820711;
	public static final int GENERIC_ATTRIBUTE = 2131820712;
	public static final int GENERIC_ATTRIBUTE_PROFILE = 2131820713;
	public static final int GLUCOSE = 2131820714;
	public static final int GLUCOSE_COLLECTOR = 2131820715;
	public static final int GLUCOSE_FEATURE = 2131820716;
	public static final int GLUCOSE_MEASUREMENT = 2131820717;
	public static final int GLUCOSE_MEASUREMENT_CONTEXT = 2131820718;
	public static final int GLUCOSE_METER = 2131820719;
	public static final int GLUCOSE_PROFILE = 2131820720;
	public static final int GLUCOSE_SENSOR = 2131820721;
	public static final int GUST_FACTOR = 2131820722;
	public static final int HARDWARE_REVISION_STRING = 2131820723;
	public static final int HEALTH_DEVICE = 2131820724;
	public static final int HEALTH_DEVICE_PROFILE = 2131820725;
	public static final int HEALTH_THERMOMETER = 2131820726;
	public static final int HEALTH_THERMOMETER_COLLECTOR = 2131820727;
	public static final int HEALTH_THERMOMETER_PROFILE = 2131820728;
	public static final int HEALTH_THERMOMETER_THERMOMETER = 2131820729;
	public static final int HEART_RATE = 2131820730;
	public static final int HEART_RATE_COLLECTOR = 2131820731;
	public static final int HEART_RATE_CONTROL_POINT = 2131820732;
	public static final int HEART_RATE_MAX = 2131820733;
	public static final int HEART_RATE_MEASUREMENT = 2131820734;
	public static final int HEART_RATE_PROFILE = 2131820735;
	public static final int HEART_RATE_SENSOR = 2131820736;
	public static final int HEAT_INDEX = 2131820737;
	public static final int HEIGHT = 2131820738;
	public static final int HID_CONTROL_POINT = 2131820739;
	public static final int HID_INFORMATION = 2131820740;
	public static final int HID_OVER_GATT_DEVICE = 2131820741;
	public static final int HID_OVER_GATT_HOST = 2131820742;
	public static final int HID_OVER_GATT_PROFILE = 2131820743;
	public static final int HIP_CIRCUMFERENCE = 2131820744;
	public static final int HUMAN_INTERFACE_DEVICE = 2131820745;
	public static final int HUMIDITY = 2131820746;
	/**
	 * The digit groups belong to the name alone. Like the digits in STEP_COUNTER_BASED_ON_10441
	 * and MAGNETIC_FLUX_DENSITY_2D, they play no part in the value, which is 2131820747 from its
	 * place in the run.
	 */
	public static final int IEEE_11073_20601_REGULATORY_CERTIFICATION_DATA_LIST = 2131820747;
	public static final int IMMEDIATE_ALERT = 2131820748;
	public static final int INDEPENDENT_LIVING_ACTIVITY_HUB = 2131820749;
	public static final int INDOOR_POSITIONING = 2131820750;
	public static final int INDOOR_POSITIONING_CONFIGURATION = 2131820751;
	public static final int INTERMEDIATE_CUFF_PRESSURE = 2131820752;
	public static final int INTERMEDIATE_TEMPERATURE = 2131820753;
	public static final int INTERNATIONAL_NORMALIZED_RATIO_MONITOR = 2131820754;
	public static final int INTERNET_PROTOCOL_SUPPORT = 2131820755;
	public static final int INTERNET_PROTOCOL_SUPPORT_NODE = 2131820756;
	public static final int INTERNET_PROTOCOL_SUPPORT_PROFILE = 2131820757;
	public static final int INTERNET_PROTOCOL_SUPPORT_ROUTER = 2131820758;
	public static final int IRRADIANCE = 2131820759;
	public static final int LANGUAGE = 2131820760;
	public static final int LAST_NAME = 2131820761;
	public static final int LATITUDE = 2131820762;
	public static final int LINK_LOSS = 2131820763;
	public static final int LN_CONTROL_POINT = 2131820764;
	public static final int LN_FEATURE = 2131820765;
	public static final int LOCAL_EAST_COORDINATE = 2131820766;
	public static final int LOCAL_NORTH_COORDINATE = 2131820767;
	public static final int LOCAL_TIME_INFORMATION = 2131820768;
	public static final int LOCATION_AND_NAVIGATION = 2131820769;
	public static final int LOCATION_AND_NAVIGATION_COLLECTOR = 2131820770;
	public static final int LOCATION_AND_NAVIGATION_PROFILE = 2131820771;
	public static final int LOCATION_AND_NAVIGATION_SENSOR = 2131820772;
	public static final int LOCATION_AND_SPEED = 2131820773;
	public static final int LOCATION_NAME = 2131820774;
	public static final int LONGITUDE = 2131820775;
	public static final int MAGNETIC_DECLINATION = 2131820776;
	public static final int MAGNETIC_FLUX_DENSITY_2D = 2131820777;
	public static final int MAGNETIC_FLUX_DENSITY_3D = 2131820778;
	public static final int MANUFACTURER_NAME_STRING = 2131820779;
	public static final int MAXIMUM_RECOMMENDED_HEART_RATE = 2131820780;
	public static final int MEASUREMENT_INTERVAL = 2131820781;
	public static final int MEDICATION_DOSING_SENSOR = 2131820782;
	public static final int MEDICATION_MONITOR = 2131820783;
	public static final int MODEL_NUMBER_STRING = 2131820784;
	public static final int MOTION_SENSOR = 2131820785;
	public static final int NAVIGATION = 2131820786;
	public static final int NEW_ALERT = 2131820787;
	public static final int NEXT_DST_CHANGE_SERVICE = 2131820788;
	public static final int PEAK_FLOW_MONITOR = 2131820789;
	public static final int PERIPHERAL_PREFERRED_CONNECTION_PARAMETERS = 2131820790;
	public static final int PERIPHERAL_PRIVACY_FLAG = 2131820791;
	public static final int PERSONAL_EMERGENCY_RESPONSE_SENSOR = 2131820792;
	public static final int PHONE_ALERT_STATUS_CLIENT = 2131820793;
	public static final int PHONE_ALERT_STATUS_PROFILE = 2131820794;
	public static final int PHONE_ALERT_STATUS_SERVER = 2131820795;
	public static final int PHONE_ALERT_STATUS_SERVICE = 2131820796;
	public static final int PLX_CONTINUOUS_MEASUREMENT = 2131820797;
	public static final int PLX_FEATURES = 2131820798;
	public static final int PLX_SPOT_CHECK_MEASUREMENT = 2131820799;
	public static final int PNP_ID = 2131820800;
	public static final int POLLEN_CONCENTRATION = 2131820801;
	public static final int POSITION_QUALITY = 2131820802;
	public static final int PRESSURE = 2131820803;
	public static final int PROPERTY_EXIT_SENSOR = 2131820804;
	public static final int PROTOCOL_MODE = 2131820805;
	public static final int PROXIMITY_MONITOR = 2131820806;
	public static final int PROXIMITY_PROFILE = 2131820807;
	public static final int PROXIMITY_REPORTER = 2131820808;
	public static final int PULSE_OXIMETER = 2131820809;
	public static final int PULSE_OXIMETER_COLLECTOR = 2131820810;
	public static final int PULSE_OXIMETER_PROFILE = 2131820811;
	public static final int PULSE_OXIMETER_SENSOR = 2131820812;
	public static final int RAINFALL = 2131820813;
	public static final int RECONNECTION_ADDRESS = 2131820814;
	public static final int RECORD_ACCESS_CONTROL_POINT = 2131820815;
	public static final int REFERENCE_TIME_INFORMATION = 2131820816;
	public static final int REFERENCE_TIME_UPDATE_SERVICE = 2131820817;
	public static final int REPORT = 2131820818;
	public static final int REPORT_MAP = 2131820819;
	public static final int REPORT_REFERENCE = 2131820820;
	public static final int RESTING_HEART_RATE = 2131820821;
	public static final int RINGER_CONTROL_POINT = 2131820822;
	public static final int RINGER_SETTING = 2131820823;
	public static final int RSC_FEATURE = 2131820824;
	public static final int RSC_MEASUREMENT = 2131820825;
	public static final int RUNNING_SPEED_AND_CADENCE = 2131820826;
	public static final int RUNNING_SPEED_AND_CADENCE_COLLECTOR = 2131820827;
	public static final int RUNNING_SPEED_AND_CADENCE_PROFILE = 2131820828;
	public static final int RUNNING_SPEED_AND_CADENCE_SENSOR = 2131820829;
	/**
	 * Begins a third run after a one-number gap. RUNNING_SPEED_AND_CADENCE_SENSOR ends at
	 * 2131820829 and this field is 2131820831, leaving 2131820830 unused. The run climbs by one
	 * through WIND_CHILL, 58 declarations on, at 2131820831 + 58 = 2131820889.
	 */
	public static final int SCAN_INTERVAL_WINDOW = 2131820831;
	public static final int SCAN_PARAMETERS = 2131820832;
	public static final int SCAN_PARAMETERS_CLIENT = 2131820833;
	public static final int SCAN_PARAMETERS_PROFILE = 2131820834;
	public static final int SCAN_PARAMETERS_SERVER = 2131820835;
	public static final int SCAN_REFRESH = 2131820836;
	/**
	 * Placed after the SCAN_ names because ordering follows character codes. In SCAN versus SC_C,
	 * the third characters are A (65) and underscore (95), and A comes first. A new name has to be
	 * inserted by the same rule to keep values ascending with position.
	 */
	public static final int SC_CONTROL_POINT = 2131820837;
	public static final int SENSOR_LOCATION = 2131820838;
	public static final int SERIAL_NUMBER_STRING = 2131820839;
	public static final int SERVER_CHARACTERISTIC_CONFIGURATION = 2131820840;
	public static final int SERVICE_CHANGED = 2131820841;
	public static final int SMOKE_SENSOR = 2131820842;
	public static final int SOFTWARE_REVISION_STRING = 2131820843;
	public static final int SPORT_TYPE_FOR_AEROBIC_AND_ANAEROBIC_THRESHOLDS = 2131820844;
	public static final int STEP_COUNTER_BASED_ON_10441 = 2131820845;
	public static final int STRENGTH_FITNESS_EQUIPMENT = 2131820846;
	public static final int SUPPORTED_NEW_ALERT_CATEGORY = 2131820847;
	public static final int SUPPORTED_UNREAD_ALERT_CATEGORY = 2131820848;
	public static final int SWITCH_SENSOR = 2131820849;
	public static final int SYSTEM_ID = 2131820850;
	public static final int TEMPERATURE = 2131820851;
	public static final int TEMPERATURE_MEASUREMENT = 2131820852;
	public static final int TEMPERATURE_SENSOR = 2131820853;
	public static final int TEMPERATURE_TYPE = 2131820854;
	public static final int THREE_ZONE_HEART_RATE_LIMITS = 2131820855;
	public static final int TIME_ACCURACY = 2131820856;
	public static final int TIME_CLIENT = 2131820857;
	public static final int TIME_PROFILE = 2131820858;
	public static final int TIME_SERVER = 2131820859;
	public static final int TIME_SOURCE = 2131820860;
	public static final int TIME_UPDATE_CONTROL_POINT = 2131820861;
	public static final int TIME_UPDATE_STATE = 2131820862;
	public static final int TIME_WITH_DST = 2131820863;
	public static final int TIME_ZONE = 2131820864;
	public static final int TRUE_WIND_DIRECTION = 2131820865;
	public static final int TRUE_WIND_SPEED = 2131820866;
	public static final int TWO_ZONE_HEART_RATE_LIMIT = 2131820867;
	public static final int TX_POWER = 2131820868;
	public static final int TX_POWER_LEVEL = 2131820869;
	public static final int UNCERTAINTY = 2131820870;
	public static final int UNREAD_ALERT_STATUS = 2131820871;
	public static final int USAGE_SENSOR = 2131820872;
	public static final int USER_CONTROL_POINT = 2131820873;
	public static final int USER_DATA = 2131820874;
	public static final int USER_INDEX = 2131820875;
	public static final int UV_INDEX = 2131820876;
	public static final int VALID_RANGE = 2131820877;
	public static final int VALUE_TRIGGER_SETTING = 2131820878;
	public static final int VO2_MAX = 2131820879;
	public static final int WAIST_CIRCUMFERENCE = 2131820880;
	public static final int WATER_SENSOR = 2131820881;
	public static final int WEIGHT = 2131820882;
	public static final int WEIGHT_MEASUREMENT = 2131820883;
	public static final int WEIGHT_SCALE = 2131820884;
	public static final int WEIGHT_SCALE_COLLECTOR = 2131820885;
	public static final int WEIGHT_SCALE_FEATURE = 2131820886;
	public static final int WEIGHT_SCALE_PROFILE = 2131820887;
	public static final int WEIGHT_SCALE_SCALE = 2131820888;
	/**
	 * Last uppercase name and last value of the third run, 2131820889. Uppercase letters have
	 * lower character codes than lowercase ones, which is why every lowercase field follows.
	 */
	public static final int WIND_CHILL = 2131820889;
	/**
	 * Opens the lowercase section after a two-number gap: WIND_CHILL is 2131820889, and this field
	 * is 2131820892. Values then rise by one through abc_toolbar_collapse_description at
	 * 2131820921. Odd prefixes such as a11y and abc are part of the names and carry no meaning the
	 * code uses.
	 */
	public static final int a11y_no_data = 2131820892;
	public static final int a11y_no_permission = 2131820893;
	public static final int a11y_template_range = 2131820894;
	public static final int abc_action_bar_home_description = 2131820895;
	public static final int abc_action_bar_up_description = 2131820896;
	public static final int abc_action_menu_overflow_description = 2131820897;
	public static final int abc_action_mode_done = 2131820898;
	public static final int abc_activity_chooser_view_see_all = 2131820899;
	public static final int abc_activitychooserview_choose_application = 2131820900;
	public static final int abc_capital_off = 2131820901;
	public static final int abc_capital_on = 2131820902;
	public static final int abc_menu_alt_shortcut_label = 2131820903;
	public static final int abc_menu_ctrl_shortcut_label = 2131820904;
	public static final int abc_menu_delete_shortcut_label = 2131820905;
	public static final int abc_menu_enter_shortcut_label = 2131820906;
	public static final int abc_menu_function_shortcut_label = 2131820907;
	public static final int abc_menu_meta_shortcut_label = 2131820908;
	public static final int abc_menu_shift_shortcut_label = 2131820909;
	public static final int abc_menu_space_shortcut_label = 2131820910;
	public static final int abc_menu_sym_shortcut_label = 2131820911;
	public static final int abc_prepend_shortcut_label = 2131820912;
	public static final int abc_search_hint = 2131820913;
	public static final int abc_searchview_description_clear = 2131820914;
	public static final int abc_searchview_description_query = 2131820915;
	public static final int abc_searchview_description_search = 2131820916;
	public static final int abc_searchview_description_submit = 2131820917;
	public static final int abc_searchview_description_voice = 2131820918;
	public static final int abc_shareactionprovider_share_with = 2131820919;
	public static final int abc_shareactionprovider_share_with_application = 2131820920;
	public static final int abc_toolbar_collapse_description = 2131820921;
	/**
	 * From here on the lowercase values are sparse. about_msg_body is 2131820923, one past the
	 * 2131820922 skipped after abc_toolbar_collapse_description, and about_title follows at
	 * 2131820924, after which the step to action_about is 4. No field's value depends on any
	 * other's, so these gaps affect nothing in this class.
	 */
	public static final int about_msg_body = 2131820923;
	public static final int about_title = 2131820924;
	public static final int action_about = 2131820928;
	public static final int action_donate = 2131820934;
	public static final int action_sendTestNotification = 2131820939;
	public static final int action_showHandheldLog = 2131820940;
	public static final int action_showNetworkInformation = 2131820941;
	public static final int action_showWearableLog = 2131820942;
	/**
	 * Jumps 80 past action_showWearableLog: 2131820942 + 80 = 2131821022. The size of a gap
	 * carries no information the code here reads.
	 */
	public static final int app_name_bluetooth = 2131821022;
	public static final int appbar_scrolling_view_behavior = 2131821025;
	public static final int bottom_sheet_behavior = 2131821070;
	public static final int buttons_rect_bottom_center = 2131821073;
	public static final int buttons_rect_bottom_left = 2131821074;
	public static final int buttons_rect_bottom_right = 2131821075;
	public static final int buttons_rect_left_bottom = 2131821076;
	public static final int buttons_rect_left_center = 2131821077;
	public static final int buttons_rect_left_top = 2131821078;
	public static final int buttons_rect_right_bottom = 2131821079;
	public static final int buttons_rect_right_center = 2131821080;
	public static final int buttons_rect_right_top = 2131821081;
	public static final int buttons_rect_top_center = 2131821082;
	public static final int buttons_rect_top_left = 2131821083;
	public static final int buttons_rect_top_right = 2131821084;
	public static final int buttons_round_bottom_center = 2131821085;
	public static final int buttons_round_bottom_left = 2131821086;
	public static final int buttons_round_bottom_left_lower = 2131821087;
	public static final int buttons_round_bottom_left_upper = 2131821088;
	public static final int buttons_round_bottom_right = 2131821089;
	public static final int buttons_round_bottom_right_lower = 2131821090;
	public static final int buttons_round_bottom_right_upper = 2131821091;
	public static final int buttons_round_center_left = 2131821092;
	public static final int buttons_round_center_right = 2131821093;
	public static final int buttons_round_top_center = 2131821094;
	public static final int buttons_round_top_left = 2131821095;
	public static final int buttons_round_top_left_lower = 2131821096;
	public static final int buttons_round_top_left_upper = 2131821097;
	public static final int buttons_round_top_right = 2131821098;
	public static final int buttons_round_top_right_lower = 2131821099;
	public static final int buttons_round_top_right_upper = 2131821100;
	/**
	 * cancel (2131821116) and generic_cancel (2131821612) are separate numbers, as are generic_yes
	 * and ok. Code that checks for one will not match the other, however close the names look.
	 */
	public static final int cancel = 2131821116;
	public static final int character_counter_content_description = 2131821198;
	public static final int character_counter_pattern = 2131821199;
	public static final int chooseMailApp = 2131821202;
	public static final int common_google_play_services_enable_button = 2131821244;
	public static final int common_google_play_services_enable_text = 2131821245;
	public static final int common_google_play_services_enable_title = 2131821246;
	public static final int common_google_play_services_install_button = 2131821247;
	public static final int common_google_play_services_install_text = 2131821248;
	public static final int common_google_play_services_install_title = 2131821249;
	public static final int common_google_play_services_notification_channel_name = 2131821250;
	public static final int common_google_play_services_notification_ticker = 2131821251;
	public static final int common_google_play_services_unknown_issue = 2131821252;
	public static final int common_google_play_services_unsupported_text = 2131821253;
	public static final int common_google_play_services_update_button = 2131821254;
	public static final int common_google_play_services_update_text = 2131821255;
	public static final int common_google_play_services_update_title = 2131821256;
	public static final int common_google_play_services_updating_text = 2131821257;
	public static final int common_google_play_services_wear_update_text = 2131821258;
	public static final int common_open_on_phone = 2131821259;
	public static final int common_signin_button_text = 2131821260;
	public static final int common_signin_button_text_long = 2131821261;
	public static final int complicationDrawable_noDataText = 2131821264;
	public static final int complicationDrawable_textTypeface = 2131821265;
	public static final int complicationDrawable_titleTypeface = 2131821266;
	public static final int dismiss_overlay_button_label = 2131821371;
	public static final int donate = 2131821378;
	public static final int donation_paypal_item = 2131821379;
	public static final int emergencyOnly = 2131821457;
	public static final int fab_transformation_scrim_behavior = 2131821551;
	public static final int fab_transformation_sheet_behavior = 2131821552;
	public static final int failed_to_query_wearable_for_log = 2131821558;
	public static final int generic_cancel = 2131821612;
	public static final int generic_yes = 2131821613;
	public static final int googleApiClient_not_connected = 2131821621;
	public static final int handheld_log = 2131821638;
	public static final int hide_bottom_view_on_scroll_behavior = 2131821666;
	/**
	 * Another wide jump, from hide_bottom_view_on_scroll_behavior at 2131821666 to 2131822089, a
	 * step of 423. Ascending order still holds across it.
	 */
	public static final int lib_name = 2131822089;
	public static final int loading = 2131822093;
	public static final int mtrl_chip_close_icon_content_description = 2131822251;
	public static final int navigation_drawer_content_description = 2131822257;
	public static final int noService = 2131822316;
	public static final int offline = 2131822388;
	public static final int ok = 2131822389;
	public static final int password_toggle_content_description = 2131822426;
	public static final int path_password_eye = 2131822427;
	public static final int path_password_eye_mask_strike_through = 2131822428;
	public static final int path_password_eye_mask_visible = 2131822429;
	public static final int path_password_strike_through = 2131822430;
	/**
	 * Opens the densest lowercase run. From 2131822487 here to pref_wifiSignalStrengthUnit_title
	 * at 2131822551, 64 declarations later, the values step by exactly one. That holds only once
	 * the nine blank finals in this run have received their values from the static initializer.
	 */
	public static final int pref_cellularOffline = 2131822487;
	public static final int pref_cellularOffline_summ_off = 2131822488;
	public static final int pref_cellularOffline_summ_on = 2131822489;
	public static final int pref_cellularOffline_title = 2131822490;
	/**
	 * Blank final: declared without a value and given one exactly once in the static initializer,
	 * which the compiler enforces through definite assignment. Dropping that assignment, or adding
	 * a second, stops the class from compiling. Not being a constant expression, it cannot appear
	 * as a case label in a switch.
	 */
	public static final int pref_cellularSignalStrengthUnit;
	/**
	 * The signal-strength groups use _default in place of _summ_off and _summ_on, so code that
	 * builds group members by suffix cannot assume every pref_ group has the same three suffixes.
	 */
	public static final int pref_cellularSignalStrengthUnit_default = 2131822492;
	public static final int pref_cellularSignalStrengthUnit_summ = 2131822493;
	public static final int pref_cellularSignalStrengthUnit_title = 2131822494;
	public static final int pref_cellularWifi = 2131822495;
	public static final int pref_cellularWifi_summ_off = 2131822496;
	public static final int pref_cellularWifi_summ_on = 2131822497;
	public static final int pref_cellularWifi_title = 2131822498;
	public static final int pref_lastConnectivityState = 2131822499;
	public static final int pref_notifications_category = 2131822500;
	public static final int pref_notifications_category_title = 2131822501;
	public static final int pref_offlineCellular = 2131822502;
	public static final int pref_offlineCellular_summ_off = 2131822503;
	public static final int pref_offlineCellular_summ_on = 2131822504;
	public static final int pref_offlineCellular_title = 2131822505;
	public static final int pref_offlineWifi = 2131822506;
	public static final int pref_offlineWifi_summ_off = 2131822507;
	public static final int pref_offlineWifi_summ_on = 2131822508;
	public static final int pref_offlineWifi_title = 2131822509;
	/**
	 * Same blank-final pattern as pref_cellularSignalStrengthUnit. Its _summ_off, _summ_on and
	 * _title companions hold the next three numbers, 2131822511 to 2131822513, so the base value
	 * has to stay one below them for the run to remain gapless.
	 */
	public static final int pref_showNetworkName;
	public static final int pref_showNetworkName_summ_off = 2131822511;
	public static final int pref_showNetworkName_summ_on = 2131822512;
	public static final int pref_showNetworkName_title = 2131822513;
	/**
	 * Base of a four-field group like its neighbors. The base gets 2131822514 in the static block,
	 * and its companions take 2131822515, 2131822516 and 2131822517 in declaration order.
	 */
	public static final int pref_showNotifications;
	public static final int pref_showNotifications_summ_off = 2131822515;
	public static final int pref_showNotifications_summ_on = 2131822516;
	public static final int pref_showNotifications_title = 2131822517;
	/**
	 * Blank final. Another class that reads it causes this class to be initialized first, so that
	 * reader always sees the value set in the static block rather than the default 0.
	 */
	public static final int pref_showSignalStrength;
	public static final int pref_showSignalStrength_summ_off = 2131822519;
	public static final int pref_showSignalStrength_summ_on = 2131822520;
	public static final int pref_showSignalStrength_title = 2131822521;
	/**
	 * Base of a group whose second member is _default rather than _summ_off, like the two
	 * signal-strength-unit groups.
	 */
	public static final int pref_signalIndicatorPosition;
	public static final int pref_signalIndicatorPosition_default = 2131822523;
	public static final int pref_signalIndicatorPosition_summ = 2131822524;
	public static final int pref_signalIndicatorPosition_title = 2131822525;
	/**
	 * Blank final. Unlike the literal-initialized fields, its value is not copied into callers at
	 * compile time, so a change in the static block reaches them without recompiling them.
	 */
	public static final int pref_vibration;
	public static final int pref_vibration_summ_off = 2131822527;
	public static final int pref_vibration_summ_on = 2131822528;
	public static final int pref_vibration_title = 2131822529;
	public static final int pref_view_category = 2131822530;
	public static final int pref_view_category_title = 2131822531;
	/**
	 * Blank final whose companions run 2131822533 to 2131822535. Its own value, 2131822532, comes
	 * from the static block.
	 */
	public static final int pref_wearableOffline;
	public static final int pref_wearableOffline_summ_off = 2131822533;
	public static final int pref_wearableOffline_summ_on = 2131822534;
	public static final int pref_wearableOffline_title = 2131822535;
	/**
	 * Blank final. With pref_wearableOffline just above, the two bases are four apart, 2131822532
	 * and 2131822536, since each base is followed by its three companions.
	 */
	public static final int pref_wearableOnline;
	public static final int pref_wearableOnline_summ_off = 2131822537;
	public static final int pref_wearableOnline_summ_on = 2131822538;
	public static final int pref_wearableOnline_title = 2131822539;
	public static final int pref_wifiCellular = 2131822540;
	public static final int pref_wifiCellular_summ_off = 2131822541;
	public static final int pref_wifiCellular_summ_on = 2131822542;
	public static final int pref_wifiCellular_title = 2131822543;
	public static final int pref_wifiOffline = 2131822544;
	public static final int pref_wifiOffline_summ_off = 2131822545;
	public static final int pref_wifiOffline_summ_on = 2131822546;
	public static final int pref_wifiOffline_title = 2131822547;
	/**
	 * Last blank final and last group of the pref_ run. Its _title, 2131822551, closes the
	 * contiguous block that began at pref_cellularOffline.
	 */
	public static final int pref_wifiSignalStrengthUnit;
	public static final int pref_wifiSignalStrengthUnit_default = 2131822549;
	public static final int pref_wifiSignalStrengthUnit_summ = 2131822550;
	public static final int pref_wifiSignalStrengthUnit_title = 2131822551;
	/**
	 * Resumes after the pref_ run with a gap: 2131822551 is followed by 2131822571, leaving
	 * nineteen numbers between them unused by this class.
	 */
	public static final int querying_wearable_for_log = 2131822571;
	public static final int search_menu_title = 2131822800;
	public static final int share = 2131822848;
	public static final int status_bar_notification_info_overflow = 2131822899;
	/**
	 * Starts a tag_ run that climbs by one from 2131822953 through tag_menu_center at 2131822981,
	 * 28 declarations later.
	 */
	public static final int tag = 2131822953;
	public static final int tag_body = 2131822954;
	public static final int tag_body_content = 2131822955;
	public static final int tag_button_logo = 2131822956;
	public static final int tag_button_text = 2131822957;
	public static final int tag_floating = 2131822958;
	public static final int tag_floating_content = 2131822959;
	public static final int tag_floating_name = 2131822960;
	public static final int tag_floating_radar = 2131822961;
	public static final int tag_footer = 2131822962;
	public static final int tag_footer_content = 2131822963;
	public static final int tag_header = 2131822964;
	public static final int tag_header_border = 2131822965;
	public static final int tag_header_content = 2131822966;
	public static final int tag_header_name = 2131822967;
	public static final int tag_header_radar = 2131822968;
	public static final int tag_header_slogen = 2131822969;
	public static final int tag_layer_back = 2131822970;
	public static final int tag_layer_logo = 2131822971;
	public static final int tag_layer_option = 2131822972;
	public static final int tag_layer_title = 2131822973;
	public static final int tag_layer_upText = 2131822974;
	public static final int tag_loader = 2131822975;
	public static final int tag_loader_downText = 2131822976;
	public static final int tag_loader_note = 2131822977;
	public static final int tag_loader_progress = 2131822978;
	public static final int tag_loader_step_progress = 2131822979;
	public static final int tag_loader_subtitle = 2131822980;
	public static final int tag_menu_center = 2131822981;
	/**
	 * The one break in the tag_ run: tag_menu_center is 2131822981 and this field is 2131822983,
	 * so 2131822982 has no field. The run then resumes by ones through tag_template at 2131822997.
	 */
	public static final int tag_menu_left = 2131822983;
	public static final int tag_menu_left_margin = 2131822984;
	public static final int tag_menu_left_scale = 2131822985;
	public static final int tag_menu_right = 2131822986;
	public static final int tag_menu_right_margin = 2131822987;
	public static final int tag_menu_right_scale = 2131822988;
	public static final int tag_navigator = 2131822989;
	public static final int tag_navigator_center = 2131822990;
	public static final int tag_navigator_content = 2131822991;
	public static final int tag_navigator_left = 2131822992;
	public static final int tag_navigator_right = 2131822993;
	public static final int tag_panel = 2131822994;
	public static final int tag_rest_header = 2131822995;
	public static final int tag_short_header = 2131822996;
	public static final int tag_template = 2131822997;
	/**
	 * The three time_difference_ names are consecutive, 2131823027 to 2131823029, because now
	 * sorts before short in character order.
	 */
	public static final int time_difference_now = 2131823027;
	public static final int time_difference_short_days_and_hours = 2131823028;
	public static final int time_difference_short_hours_and_minutes = 2131823029;
	public static final int wearable_log = 2131823131;
	/**
	 * Largest value in the class, one above wearable_log at 2131823131. Ascending declaration
	 * order puts the maximum on the last field.
	 */
	public static final int wearable_node_not_connected = 2131823132;

	// Assigned at class initialization, so these are not compile-time constants.
	static {
		// Runs once, during class initialization. A read of any of these nine fields from another
		// class triggers that initialization, but a read of a literal-initialized field does not,
		// because that number was already copied into the reader. 2131822491 sits between
		// pref_cellularOffline_title (2131822490) and pref_cellularSignalStrengthUnit_default
		// (2131822492).
		pref_cellularSignalStrengthUnit = 2131822491;
		// 2131822510 falls between pref_offlineWifi_title (2131822509) and
		// pref_showNetworkName_summ_off (2131822511), filling the only slot left open there.
		pref_showNetworkName = 2131822510;
		// None of the nine statements reads another field, so their order here has no effect on
		// the values assigned.
		pref_showNotifications = 2131822514;
		// 2131822518 is one above pref_showNotifications_title (2131822517) and one below
		// pref_showSignalStrength_summ_off (2131822519).
		pref_showSignalStrength = 2131822518;
		// 2131822522 is one above pref_showSignalStrength_title (2131822521) and one below
		// pref_signalIndicatorPosition_default (2131822523).
		pref_signalIndicatorPosition = 2131822522;
		// 2131822526 is one above pref_signalIndicatorPosition_title (2131822525) and one below
		// pref_vibration_summ_off (2131822527).
		pref_vibration = 2131822526;
		// 2131822532 is one above pref_view_category_title (2131822531) and one below
		// pref_wearableOffline_summ_off (2131822533).
		pref_wearableOffline = 2131822532;
		// 2131822536 is one above pref_wearableOffline_title (2131822535) and one below
		// pref_wearableOnline_summ_off (2131822537).
		pref_wearableOnline = 2131822536;
		// 2131822548 is one above pref_wifiOffline_title (2131822547) and one below
		// pref_wifiSignalStrengthUnit_default (2131822549). Once this line runs, the pref_ run has
		// no gaps.
		pref_wifiSignalStrengthUnit = 2131822548;
	}
}
