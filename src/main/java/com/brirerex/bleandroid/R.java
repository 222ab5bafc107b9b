package com.brirerex.bleandroid;

public final class R {
	public static final class drawable {
		public static final int ic_launcher = 0x7f030014;
	}
	public static final class style {
		
		/**
         * Base application theme.
         */
        public static final int AppBaseTheme = 0x7f070000;

        /**
         * Application theme.
         */
        public static final int AppTheme = 0x7f070001;
	}
}
