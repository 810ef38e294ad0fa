/*
 * Holds data for one scanned device; major and minor default to -1, the parsers' not-found value.
 */
package com.elvinex.attendance.ucheckplusstud_gangdong.Model;

/**
 * 검색된 블루투스(비컨) 장비 정보
 */
public class FoundBluetoothDevices {
    public String localName;
    public String bluetoothMac;
    public String rssi;
    public double distance;
    public int txPowerLv;
    public String uuid;
    public int major = -1;
    public int minor = -1;
    public String batteryLife;
}
