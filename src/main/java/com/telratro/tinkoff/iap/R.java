package com.telratro.tinkoff.iap;

public final class R {
    private R() {}
    public static final class id {

        private id() {
        }

        public static final int textView = 2131362661;
        public static final int email_input = 2131362242;
        public static final int email_warn = 2131362244;
    }
    public static final class layout {
        private layout() {}

        public static final int user_info = 2131558666;
    }
}
