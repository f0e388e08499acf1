package com.melrarex.led;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int bg_off=0x7f020001;
        public static final int bg_on=0x7f020002;
        public static final int button_off=0x7f020003;
        public static final int button_on=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int sos_off=0x7f020006;
        public static final int sos_on=0x7f020007;
    }
    public static final class id {
        public static final int led_bg=0x7f060000;
        public static final int led_button=0x7f060001;
        public static final int sos_button=0x7f060002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int keypress_spacebar=0x7f040000;
    }
    public static final class string {
    	public static final int app_name=0x7f050000;
    	
    	public static final int device_busy=0x7f050001;
    	
    	public static final int phone_is_busy=0x7f050002;
    	
    }
}
