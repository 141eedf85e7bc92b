/*
 * Holds app-wide values in nested static classes: runtime System fields, fixed Config flags,
 * Intent extra keys and request codes. The private constructor prevents instances. The System
 * fields are non-final and start at their defaults, 0 and null.
 */
package com.vs.dating.view;

public final class Constants {
    
    private Constants() {
    }

    public static class System {
        public static int ITEMPER_ROW;
        public static String SCREEN_SIZE;
        public static String VERSION;
    }

    public static class Config {
        public static final String PUBLISHER_ID = "YOUR_PUBLISHER_ID";
        public static final boolean DEVELOPER_MODE = false;
    }
    
    /**
     * Keys for Intent extras passed between screens. EMAIL and COOKIE also key the sign-in state
     * that LoginActivity saves.
     */
    public static class Extra {
        public static final String MESSAGE = "MESSAGE";
        public static final String PROFILE = "PROFILE";
        public static final String EMAIL = "EMAIL";
        public static final String COOKIE = "COOKIE";
        public static final String HOME = "HOME";
        public static final String IMAGES = "IMAGES";
        public static final String IMAGE_POSITION = "IMAGE_POSITION";
    }
    
    public static class RequestCode {
        /**
         * A large value that stays apart from the request codes 4 to 13 used in BaseActivity.
         */
        public static final int NETWORK_SETTING = 112233;
    }
    
    /**
     * An empty array with length 0.
     */
    public static final String[] IMAGES = {};
    
}
