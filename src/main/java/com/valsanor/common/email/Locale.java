/*
 * Enumerates the supported mail locales, with each constant supplying its short language code and
 * its display label, and maps a code back to its constant.
 */
package com.valsanor.common.email;

import com.valsanor.common.utils.StringUtils;

public enum Locale {
    ENGLISH {
        @Override
        public String getName() {
            return "en";
        }

        @Override
        public String getDisplay() {
            return "English";
        }
    },
    JAPANESE {
        public String getName() {
            return "ja";
        }

        @Override
        public String getDisplay() {
            return "日本語";
        }
    };

    public abstract String getName();

    public abstract String getDisplay();

    /**
     * Scans every constant and compares codes case-insensitively, so JA yields JAPANESE. Input
     * rejected by StringUtils.isNotBlank, and any unknown code, returns null instead of throwing.
     */
    public static Locale fromName(String name) {
        Locale result = null;
        if (StringUtils.isNotBlank(name)) {
            for (Locale locale : Locale.values()) {
                if (locale.getName().equalsIgnoreCase(name)) {
                    result = locale;
                }
            }
        }
        return result;
    }
}
