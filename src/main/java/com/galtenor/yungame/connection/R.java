package com.galtenor.yungame.connection;

public final class R {
    private R() {
    }

    public static final class string {
        /**
         * 描述应用程序名称的字符串资源
         *
         */
        public static final int app_name = 2131296256;

        private string() {
        }
    }
}
