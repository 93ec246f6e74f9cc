/*
 * Reports a device's hardware, network, storage and configuration state as an execution result,
 * with one public field per value and collections for lists and key-value data. Its $type names a
 * different assembly from the profile DTOs.
 */
package com.telledex.dpc.rest.DataTransferObjects;

import com.telledex.dpc.rest.DataTransferObjects.Enums.BiometricAuthentication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class for an android device inventory DTO
 */
public class AndroidHardwareInventory extends ExecutionResult {

    public String $type = "Telledex.Bms.Endpoint.Android.AndroidHardwareInventory, bServer";

    public String Serial;
    public String Imei;
    public String PhoneNumber;
    public String Iccid;
    public String NetworkType;
    public String NetworkProvider;
    public String IpAddress;
    public String DefaultGateWay;
    public String NetworkMask;
    public String MacAddress;
    public String SerialAlternative;
    /**
     * The 2-suffixed fields mirror Imei, PhoneNumber, Iccid and NetworkProvider as a second set of
     * values.
     */
    public String Imei2;
    public String PhoneNumber2;
    public String Iccid2;
    public String CurrentNetworkType;
    public String NetworkProvider2;
    /**
     * The Static-prefixed fields parallel the address, gateway, mask and DNS fields as a separate
     * set.
     */
    public String StaticIpAddress;
    public String StaticDefaultGateWay;
    public String StaticNetworkMask;
    public String SecondDns;
    public String FirstDns;
    public String StaticFirstDns;
    public String StaticSecondDns;

    public int ProcessorCount;
    public int MaxProcessorFrequency;
    public int MinProcessorFrequency;
    public int CurrentProcessorFrequency;
    /**
     * RAM values are doubles while the storage sizes below are longs; units are not fixed by this
     * class.
     */
    public double AvailableDeviceRAM;
    public double TotalDeviceRAM;
    public int AndroidApiLevel;
    public String AndroidVersion;
    public String Resolution;
    public long ExternStorageAvailable;
    public long InternStorageAvailable;
    public long ExternStorageTotal;
    public long InternStorageTotal;
    public long RemovableExternStorageAvailable;
    public long RemovableExternStorageTotal;

    public String Manufacturer;
    public String DeviceModel;
    public String AndroidKernelVersion;
    public boolean AdbDisabled;

    public String TimeZoneId;

    /**
     * Every collection is initialised empty, so a freshly built inventory has no null collections
     * to check before adding.
     */
    public ArrayList<ProcessorInformationHolder> ProcessorInformation = new ArrayList<>();
    public ArrayList<WifiConfigurationInventory> ConfiguredWifis = new ArrayList<>();

    public ArrayList<String> configuredExchangeAccounts = new ArrayList<>();
    public ArrayList<String> configuredAPNProfileNames = new ArrayList<>();

    /**
     * Keys and values in these maps are both strings, so any structured value must be flattened to
     * text.
     */
    public HashMap<String, String> Gsc = new HashMap<>();
    public HashMap<String, String> DeviceStateAndPermissions = new HashMap<>();
    public HashMap<String, String> AppMgmtListEntries = new HashMap<>();
    public HashMap<String, String> Grc = new HashMap<>();
    public HashMap<String, String> OtherSettingsConfigurationDict = new HashMap<>();

    /**
     * Object-typed fields such as this enum and Oscd have no initializer and stay null until
     * assigned.
     */
    public BiometricAuthentication BiometricAuthentication;

    //Android oscd info;
    public AndroidOtherSettingsConfiguration Oscd;

    public ArrayList<String> AvailableFeatures = new ArrayList<>();

    public ArrayList<String> Certificates = new ArrayList<>();

    public transient String __type;

}
