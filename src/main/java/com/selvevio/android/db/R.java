package com.selvevio.android.db;

public final class R {
    public static final class string {
        public static final int hello_message=2131231117;
        public static final int app_name=2131231096;
    }
    public static final class layout {
        public static final int main=2130903098;
        public static final int reverse=2130903139;
    }
    public static final class id {
        public static final int doReverse=2131427578;
        public static final int message=2131427474;
        public static final int reversedMessage=2131427676;
        public static final int page=2131427675;
    }
    public static final class drawable {
        public static final int icon=2130837645;
    }
}
