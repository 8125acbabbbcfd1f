package com.calvatro.mq.common.properties;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads omq.properties from the classpath; a JVM system property of the same key wins.
 */
public class OmqConfigUtil {
    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = OmqConfigUtil.class.getClassLoader().getResourceAsStream("omq.properties")) {
            if (in != null) {
                PROPERTIES.load(in);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, PROPERTIES.getProperty(key, defaultValue));
    }
}
