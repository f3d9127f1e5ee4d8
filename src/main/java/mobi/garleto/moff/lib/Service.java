package mobi.garleto.moff.lib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Named UUID constants. Characteristic extends Service so both share one name lookup.
 */
class Service {
    static final Service SERVICE_6AXIS = new Service("SERVICE_6AXIS", "00001530-3F8F-42E7-9CC3-739CB7654B8F");
    static final Characteristic ACCEL_GYRO_DATA = new Characteristic("AccelGyroData", "00001534-3F8F-42E7-9CC3-739CB7654B8F");
    static final Characteristic ACCEL_QUATERNION_DATA = new Characteristic("QuaternionData", "00001536-3F8F-42E7-9CC3-739CB7654B8F");
    static final Characteristic ACCEL_GYRO_SETTING = new Characteristic("GyroSetting", "00001535-3F8F-42E7-9CC3-739CB7654B8F");
    static final Characteristic CALIBRATION = new Characteristic("Calibration", "00001537-3F8F-42E7-9CC3-739CB7654B8F");
    static final Characteristic GYRO_CALIBRATION_RESULT = new Characteristic("GyroCalibrationResult", "0000153B-3F8F-42E7-9CC3-739CB7654B8F");
    static final Characteristic GYRO_OFFSET = new Characteristic("GyroOffset", "00001539-3F8F-42E7-9CC3-739CB7654B8F");

    /**
     * Standard Bluetooth SIG Battery Service and Battery Level, in 16-bit base UUID form.
     */
    static final Service SERVICE_BATTERY = new Service("SERVICE_BATTERY", "0000180F-0000-1000-8000-00805F9B34FB");
    static final Characteristic BATTERY_LEVEL = new Characteristic("BatteryLevel", "00002A19-0000-1000-8000-00805F9B34FB");

    static final Service SERVICE_DEVICE_OPERATION = new Service("SERVICE_DEVICE_OPERATION", "00003530-3F8F-42E7-9CC3-739CB7654B8F");
    static final Characteristic DEVICE_OPERATION_CONTROL_LED = new Characteristic("ControlLed", "00003531-3F8F-42E7-9CC3-739CB7654B8F");
    static final Characteristic DEVICE_OPERATION_BUTTON_CTRL = new Characteristic("ButtonCtrl", "00003532-3F8F-42E7-9CC3-739CB7654B8F");
    static final Characteristic DEVICE_OPERATION_SAMPLE_RATE = new Characteristic("SampleRate", "00003533-3F8F-42E7-9CC3-739CB7654B8F");

    /**
     * Standard Bluetooth SIG Device Information service and its string characteristics.
     */
    static final Service SERVICE_DEVICE_INFORMATION = new Service("SERVICE_DEVICE_INFORMATION", "0000180A-0000-1000-8000-00805F9B34FB");
    static final Characteristic DEVICE_INFORMATION_MANUFACTURER_NAME = new Characteristic("ManufacturerName", "00002A29-0000-1000-8000-00805F9B34FB");
    static final Characteristic DEVICE_INFORMATION_MODEL_NUMBER = new Characteristic("ModelNumber", "00002A24-0000-1000-8000-00805F9B34FB");
    static final Characteristic DEVICE_INFORMATION_SERIAL_NUMBER = new Characteristic("SerialNumber", "00002A25-0000-1000-8000-00805F9B34FB");
    static final Characteristic DEVICE_INFORMATION_HARDWARE_REVISION = new Characteristic("HardwareRevision", "00002A27-0000-1000-8000-00805F9B34FB");
    static final Characteristic DEVICE_INFORMATION_FIRMWARE_REVISION = new Characteristic("FirmwareRevision", "00002A26-0000-1000-8000-00805F9B34FB");

    /**
     * Client Characteristic Configuration descriptor, written to turn notifications on.
     */
    static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final List<Service> SERVICES = Arrays.asList(SERVICE_6AXIS, SERVICE_BATTERY, SERVICE_DEVICE_OPERATION, SERVICE_DEVICE_INFORMATION);
    /**
     * Keys rely on identity equality, which holds because only the constants above exist.
     */
    private static final Map<Service, List<Characteristic>> CHARACTERISTICS = new HashMap<>();

    static {
        CHARACTERISTICS.put(SERVICE_6AXIS, Arrays.asList(ACCEL_GYRO_DATA, ACCEL_QUATERNION_DATA, ACCEL_GYRO_SETTING, CALIBRATION,
                                                         GYRO_CALIBRATION_RESULT, GYRO_OFFSET));
        CHARACTERISTICS.put(SERVICE_BATTERY, Arrays.asList(BATTERY_LEVEL));
        CHARACTERISTICS.put(SERVICE_DEVICE_INFORMATION, Arrays.asList(DEVICE_INFORMATION_MANUFACTURER_NAME, DEVICE_INFORMATION_MODEL_NUMBER,
                                                         DEVICE_INFORMATION_SERIAL_NUMBER, DEVICE_INFORMATION_HARDWARE_REVISION,
                                                         DEVICE_INFORMATION_FIRMWARE_REVISION));
        CHARACTERISTICS.put(SERVICE_DEVICE_OPERATION, Arrays.asList(DEVICE_OPERATION_CONTROL_LED, DEVICE_OPERATION_BUTTON_CTRL,
                                                         DEVICE_OPERATION_SAMPLE_RATE));
    }

    /**
     * Built from CHARACTERISTICS, so only listed services and characteristics resolve by UUID.
     * This block must stay after the one filling CHARACTERISTICS, since static blocks run in
     * source order.
     */
    private static final Map<UUID, Service> UUID_MAP;

    static {
        UUID_MAP = new HashMap<>();

        for (Service service : CHARACTERISTICS.keySet()) {
            UUID_MAP.put(service.getUuid(), service);

            for (Characteristic characteristic : CHARACTERISTICS.get(service)) {
                UUID_MAP.put(characteristic.getUuid(), characteristic);
            }
        }
    }

    final String name;
    final UUID uuid;

    /**
     * Throws NullPointerException for a UUID not in UUID_MAP.
     */
    static String findNameByUUID(UUID uuid) {
        return UUID_MAP.get(uuid).name;
    }

    /**
     * Returns null for a service with no list. The returned lists are fixed-size.
     */
    static List<Characteristic> getCharacteristicList(Service service) {
        return CHARACTERISTICS.get(service);
    }

    UUID getUuid() {
        return uuid;
    }

    /**
     * Private, so the constants above are the only instances. A malformed UUID string fails at
     * class initialisation.
     */
    private Service(String name, String uuid) {
        this.name = name;
        this.uuid = UUID.fromString(uuid);
    }

    static class Characteristic extends Service {
        private Characteristic(String name, String uuid) {
            super(name, uuid);
        }
    }
}
