package com.melmefen.imaginator;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
    	public static final int ic_launcher=0x7f020079;
		public static final int bug=0x7f020075;
    }
    public static final class layout {
        public static final int main=0x7f03002d;
    }
    public static final class id {
        public static final int buttonStart=0x7f060094;
        public static final int buttonTestCrap=0x7f060096;
        public static final int buttonTestNull=0x7f060095;
        public static final int buttonTestBroken=0x7f060097;
    }
    public static final class raw {
        public static final int texturedgouraud_ps=0x7f050000;
        public static final int texturedgouraud_vs=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f0b000f;
        public static final int hello=0x7f0b0010;
    }
    public static final class style {
        /** Base application theme. */
        public static final int AppBaseTheme=0x7f0c0059;
        /** Application theme. */
        public static final int AppTheme=0x7f0c005a;
    }
}
