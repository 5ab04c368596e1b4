/*
 * Holds the table and column names for the three SQLite tables that the database helper creates
 * and queries, plus the flag values and directory used to mark temporary files. Each nested class
 * groups the names for one table, so the SQL strings built elsewhere stay in step with the schema.
 * The private constructors keep these holders from being created outside this class.
 */
package com.aldatix.android.manager.db;

import com.aldatix.android.manager.Constants;

public class DBConstants {
    private DBConstants() {
    }

    public static class LoginCache {
        public static final String TABLE_NAME = "login_cache";

        public static final String _ID = "_id";

        public static final String DEVICE_ID = "device_id";

        public static final String USER_ID = "user_id";

        public static final String MAIL = "mail";

        public static final String PASSWORD = "password";

        public static final String CERTKEY = "certkey";

        public static final String MACADDRESS = "macaddress";

        private LoginCache() {
        }
    }

    public static class SerialCache {
        public static final String TABLE_NAME = "serial_cache";

        public static final String _ID = "_id";

        public static final String _PACKAGE_NAME = "_package_name";

        public static final String SERIAL_NUMBER = "serial_number";

        private SerialCache() {
        }
    }

    public static class TempPath {
        public static final String TABLE_NAME = "temp_path";

        public static final String _ID = "_id";

        public static final String PACKAGE_NAME = "package_name";

        public static final String VERSION = "version";

        public static final String EXTERNAL = "external";

        /**
         * Stored in the external column when a temporary file's parent directory differs from
         * EXTERNAL_PATH.
         */
        public static final int EX_FALSE = 0;

        /**
         * Stored in the external column when a temporary file's parent directory string equals
         * EXTERNAL_PATH exactly.
         */
        public static final int EX_TRUE = 1;

        public static final String FILE_NAME = "file_name";

        public static final String DATE = "date";

        /**
         * Compared by plain string equality against File.getParent(), so a path that differs only
         * by a trailing separator does not count as external.
         */
        public static final String EXTERNAL_PATH = Constants.EX_DIR_NAME
                + Constants.TEMP_DIR_NAME;

        private TempPath() {
        };

        /**
         * Wall-clock milliseconds, used both as the stored date of a temp record and as the
         * reference point for elapsed-time queries.
         */
        public static long getTime() {
            return System.currentTimeMillis();
        }
    }
}
