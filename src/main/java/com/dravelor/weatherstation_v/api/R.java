package com.dravelor.weatherstation_v.api;

public final class R {
	public static final class style {
	    public static final int AppBaseTheme=0x7f0d0000;
	    public static final int AppTheme=0x7f0d0001;
	}
	
	public static final class string {
		public static final int app_name=0x7f0c0019;
		public static final int address=0x7f0c0018;
		public static final int ble_not_supported=0x7f0c001d;
		public static final int ch1_data_log = 0x7f0c0020;
		public static final int clear_log = 0x7f0c0021;
		public static final int connected = 0x7f0c0024;
		public static final int device_element = 0x7f0c0029;
		public static final int disconnected = 0x7f0c002c;
		public static final int fw_version = 0x7f0c0031;
		public static final int hw_version = 0x7f0c0035;
		public static final int indoor_data_log = 0x7f0c0038;
		public static final int last_sync = 0x7f0c003f;
		public static final int manufactorer_name = 0x7f0c0044;
		public static final int model_name = 0x7f0c0047;
		public static final int no_device = 0x7f0c004e;
		public static final int paired = 0x7f0c004f;
		public static final int read_device_info = 0x7f0c0059;
		public static final int select_device = 0x7f0c0061;
		public static final int status = 0x7f0c0067;
		public static final int battery_level = 0x7f0c001c;
		public static final int get_access_code = 0x7f0c0032;
		public static final int no_ble_devices = 0x7f0c004d;
		public static final int rssi = 0x7f0c005c;
		public static final int scan = 0x7f0c005d;
		public static final int scanning = 0x7f0c005e;
		public static final int set_date = 0x7f0c0062;
		public static final int sumbit_access_coe = 0x7f0c0069;
		public static final int disconnect = 0x7f0c002b;
		public static final int name = 0x7f0c004a;
		public static final int device = 0x7f0c0028;
	}
	
	public static final class drawable{
		public static final int ic_launcher=0x7f070024;
	}
}
